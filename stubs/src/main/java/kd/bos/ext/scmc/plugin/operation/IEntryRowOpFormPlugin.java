// Stand-in for the maker's supply-chain extension: a plug-in called after an entry row is split, to share its quantities.
package kd.bos.ext.scmc.plugin.operation;

import kd.bos.ext.scmc.operation.entryrowop.model.EntryRowOpArgs;

public interface IEntryRowOpFormPlugin {

    void calQtyTypeFields(EntryRowOpArgs args);
}
