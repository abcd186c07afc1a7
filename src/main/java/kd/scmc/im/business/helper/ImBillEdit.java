package kd.scmc.im.business.helper;

/**
 * Inventory bill edit helper; the direct transfer bill imports it without calling a member.
 */
public class ImBillEdit {
}
