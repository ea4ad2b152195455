package app.country;

/**
 * One country of the country picker: its id (also the flag file name), its name, its dial code
 * such as "+86", its ISO code such as "CN", and the event code of the screen that opened the
 * picker (2 register, 3 reset password, 4 bind phone), so each screen takes only its own answer.
 */
public class Country {
    public String id;
    public String name;
    public String code;
    public String iso;
    public int eventCode;
}
