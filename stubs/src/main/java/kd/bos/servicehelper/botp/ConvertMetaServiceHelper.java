// Stand-in for the host platform: conversion metadata; the table id of a bill entry is the one the links use.
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.stub.Links;

public class ConvertMetaServiceHelper {

    private ConvertMetaServiceHelper() {
    }

    public static TableDefine loadTableDefine(String entityNumber, String entryKey) {
        return Links.tableDefine(entityNumber, entryKey);
    }
}
