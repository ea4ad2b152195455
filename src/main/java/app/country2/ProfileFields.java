package app.country2;

/**
 * Which profile fields a customer.setCustInfo request sends (SetCustomerInfoRequest): each true
 * flag adds that field of the user to the request.
 */
public class ProfileFields {
    public boolean custName;
    public boolean age;
    public boolean company;
    public boolean email;
    public boolean school;
    public boolean job;
    public boolean degreeId;
    public boolean countryId;
    public boolean sexId;
    public boolean sayLanguage;
    public boolean industryId;
    public boolean wantGoId;
    public boolean birthday;
    public boolean industryText;
    public boolean filmId;
    public boolean musicId;
    public boolean playId;
    public boolean introduce;
}
