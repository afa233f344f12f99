package com.renrero.powertools;

/**
 * One place from the city look-up (a <place> of the place service's answer).
 */
public class CityResult
{
    private String woeid = "";
    private String cityName = "";
    private String state = "";
    private String country = "";

    public String getWoeid()
    {
        return woeid;
    }

    public void setWoeid(String woeid)
    {
        this.woeid = woeid;
    }

    public String getCityName()
    {
        return cityName;
    }

    public void setCityName(String cityName)
    {
        this.cityName = cityName;
    }

    public String getStateName()
    {
        return state;
    }

    public void setState(String state)
    {
        this.state = state;
    }

    public String getCountry()
    {
        return country;
    }

    public void setCountry(String country)
    {
        this.country = country;
    }

    @Override
    public String toString()
    {
        if (!state.isEmpty())
            return cityName + "," + state + "," + country + " WOEID " + woeid;
        return cityName + "," + country + " WOEID " + woeid;
    }
}
