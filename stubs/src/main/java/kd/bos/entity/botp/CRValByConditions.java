// Stand-in for the host platform: a conditional value of a convert rule (stand-in rules have none).
package kd.bos.entity.botp;

public class CRValByConditions {
}
