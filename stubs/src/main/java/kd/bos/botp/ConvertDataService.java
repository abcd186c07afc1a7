// Stand-in for the host platform: conversion metadata lookups (the link tracker's table of a bill entry).
package kd.bos.botp;

import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.stub.Links;

public class ConvertDataService {

    public TableDefine loadTableDefine(String entityNumber, String entityKey) {
        return Links.tableDefine(entityNumber, entityKey);
    }
}
