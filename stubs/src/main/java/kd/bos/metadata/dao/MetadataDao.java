// Stand-in for the host platform: reads a form's runtime metadata; the form's id is its number here.
package kd.bos.metadata.dao;

import kd.bos.metadata.form.FormMetadata;
import kd.bos.stub.Meta;

public class MetadataDao {

    private MetadataDao() {
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    /** The form's layout: its toolbars with their items and the items' drop-down items, from its metadata. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        Meta meta = Meta.of(id);
        return new FormMetadata(meta.toolbars, meta.dropdowns);
    }
}
