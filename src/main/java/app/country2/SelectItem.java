package app.country2;

/**
 * One choice of a dictionary list (dictionary.getDictionary): its id, shown name, country id,
 * and whether the user has ticked it.
 */
public class SelectItem {
    public String id;
    public String name;
    public String countryId;
    public boolean selected;
}
