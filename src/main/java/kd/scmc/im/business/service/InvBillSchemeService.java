package kd.scmc.im.business.service;

/**
 * The scheme service of inventory bills with owners and keepers on their rows.
 */
public class InvBillSchemeService extends AbstractSchemeService {
}
