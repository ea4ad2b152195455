/*
 * One row of the country list: either a header, or a country entry whose isLast flag controls its
 * divider.
 */
package app.country;

public class CountryItem {
    public boolean isHeader = false;
    public boolean isLast = false;
    public Country country;
}
