// Stand-in for the host platform: a material field (a base-data field on a material entity).
package kd.bos.entity.property;

public class MaterielProp extends BasedataProp {
}
