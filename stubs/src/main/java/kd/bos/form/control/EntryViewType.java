// Stand-in for the host platform: how an entry grid shows its rows (the stand-in's grids are lists).
package kd.bos.form.control;

public enum EntryViewType {
    ListView,
    TiledView
}
