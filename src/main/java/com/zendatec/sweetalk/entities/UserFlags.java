package com.zendatec.sweetalk.entities;

/** Which profile fields a profile update sends (the others are left as they are on the server). */
public class UserFlags {
    public boolean countryChanged;
    public boolean nameChanged;
    public boolean sexChanged;
    public boolean birthdayChanged;
    public boolean studyLanguageChanged;
    public boolean sayLanguageChanged;
}
