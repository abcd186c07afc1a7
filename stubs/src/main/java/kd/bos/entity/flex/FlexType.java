// Stand-in for the host platform: the definition of a flex (auxiliary property) field type.
package kd.bos.entity.flex;

public class FlexType {
}
