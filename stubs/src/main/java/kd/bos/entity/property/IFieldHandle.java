// Stand-in for the host platform: what a field's editor allows, such as batch fill.
package kd.bos.entity.property;

public interface IFieldHandle {

    boolean isMultiFillable();
}
