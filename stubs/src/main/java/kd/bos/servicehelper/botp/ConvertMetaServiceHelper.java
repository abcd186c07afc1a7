// Stand-in for the host platform: conversion metadata; the table id of a bill entry is the one the links use.
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.stub.Links;

public class ConvertMetaServiceHelper {

    private ConvertMetaServiceHelper() {
    }

    /** The entity's link set: one item per entry that holds a link entry. */
    public static kd.bos.entity.LinkSetElement loadLinkSet(String entityNumber) {
        kd.bos.entity.LinkSetElement linkSet = new kd.bos.entity.LinkSetElement();
        for (kd.bos.entity.EntityType t : kd.bos.stub.Meta.typeOf(entityNumber).getAllEntities().values()) {
            if (t instanceof kd.bos.entity.LinkEntryType) {
                linkSet.getItems().add(new kd.bos.entity.LinkSetItemElement(t.getParent().getName(), t.getName()));
            }
        }
        return linkSet;
    }

    public static TableDefine loadTableDefine(String entityNumber, String entryKey) {
        return Links.tableDefine(entityNumber, entryKey);
    }
}
