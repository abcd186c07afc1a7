// Stand-in for the maker's tax extension: what a trading-tax calculation starts from.
package kd.bos.ext.scmc.taxc;

public enum TaxCalcEnum {
    taxamount, taxrate
}
