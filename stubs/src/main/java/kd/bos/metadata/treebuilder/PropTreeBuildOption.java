// Stand-in for the host platform: how a property tree is built (whether only stored fields are taken).
package kd.bos.metadata.treebuilder;

public class PropTreeBuildOption {

    private boolean onlyPhysicsField = true;

    public boolean isOnlyPhysicsField() {
        return onlyPhysicsField;
    }

    public void setOnlyPhysicsField(boolean onlyPhysicsField) {
        this.onlyPhysicsField = onlyPhysicsField;
    }
}
