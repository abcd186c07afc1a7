// Stand-in for the host platform: the property tree of an entity: the entity as root, a node per field (id = the field
// name, entry fields under their entry); with onlyPhysicsField, an entity that is not stored (a form) shows no fields.
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.stub.Meta;

public class FormTreeBuilder {

    private FormTreeBuilder() {
    }

    public static TreeNode buildDynamicPropertyTree(EntityType entityType, PropTreeBuildOption option) {
        TreeNode root = new TreeNode(entityType.getName(), entityType.getName());
        if (!option.isOnlyPhysicsField() || Meta.of(entityType.getName()).isStored()) {
            add(root, entityType, "");
        }
        return root;
    }

    private static void add(TreeNode node, EntityType type, String prefix) {
        for (IDataEntityProperty p : type.getProperties()) {
            TreeNode child = new TreeNode(prefix + p.getName(), p.getName());
            node.addChild(child);
            if (p instanceof EntryProp) {
                add(child, ((EntryProp) p).getItemType(), prefix + p.getName() + ".");
            }
        }
    }
}
