package hu.telvilia.cryptosigno.api.a2.xml.objects;

/**
 * XAdES SignatureProductionPlace: city, state or province, postal code and country name, each
 * optional.
 */
public class SignatureProductionPlace
{
    protected String City;
    protected String StateOrProvince;
    protected String PostalCode;
    protected String CountryName;

    public SignatureProductionPlace(String city, String stateOrProvince, String postalCode, String countryName)
    {
        this.City = city;
        this.StateOrProvince = stateOrProvince;
        this.PostalCode = postalCode;
        this.CountryName = countryName;
    }

    public SignatureProductionPlace(SignatureProductionPlace place)
    {
        this(place.City, place.StateOrProvince, place.PostalCode, place.CountryName);
    }

    public String getCity()
    {
        return this.City;
    }

    public String getStateOrProvince()
    {
        return this.StateOrProvince;
    }

    public String getPostalCode()
    {
        return this.PostalCode;
    }

    public String getCountryName()
    {
        return this.CountryName;
    }

    /** True when none of the four parts has text. */
    public boolean isEmpty()
    {
        return Empty(this.City) && Empty(this.StateOrProvince) && Empty(this.PostalCode) && Empty(this.CountryName);
    }

    private static boolean Empty(String s)
    {
        return s == null || s.trim().length() == 0;
    }

    public String toString()
    {
        return "[SignatureProductionPlace: " + this.City + ", " + this.StateOrProvince + ", " + this.PostalCode + ", " + this.CountryName + "]";
    }
}
