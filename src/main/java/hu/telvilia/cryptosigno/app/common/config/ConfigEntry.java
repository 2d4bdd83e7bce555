package hu.telvilia.cryptosigno.app.common.config;

import telvilia.util.UTIL_;

/**
 * ConfigEntry
 *
 * A konfigurációs beállítás adatcsomag osztálya.
 * Az osztály tatalmazza a kulcsot,a kulcs szöveges leírását,
 * az alapértelmezett és az ténylegesen aktuális értéket,
 * valamint egy dialógusos komponens megjelenítésének
 * tulajdonságait.
 */
public class ConfigEntry {

	/**
	 * A beállítás kulcsa.
	 */
	protected String Key;
	/**
	 * A beállítás Key elnevezésű paraméterének leírása.
	 */
	protected String Explanation;
	/**
	 * A dialógusban a Key kulcshoz rendelt label címkéje.
	 * Ha nem adjuk meg, a Key kulcsot használja.
	 */
	protected String LabelText;
	/**
	 * A beállítás alapértelmezett értéke.
	 */
	protected String DefaultValue;
	/**
	 * A beállítás aktuális értéke.
	 */
	protected String Value;
	/**
	 * Ha értéke true, akkor a kulcs értéke
	 * jelszóra vonatkozik.
	 */
	protected boolean IsPassword;
	/**
	 * Ha értéke true, akkor a kulcs értéke
	 * a dialógusban csak olvasható.
	 */
	protected boolean IsReadOnly;
	/**
	 * Ha értéke false, akkor a beállítás nem látható.
	 */
	protected boolean IsVisible;
	/**
	 * Ha értéke true, akkor a dialógusban a label címke
	 * megelőzi a szöveges értéket tartalmazó értékobjektumot.
	 */
	protected boolean IsLabelFirst;

	/**
	 * Osztály konstruktora. A kulcs, valamit a leíró szöveg
	 * megadásához valók használatosak.
	 *
	 * @param key	Konfigurációs paraméter kulcsa, kötelező, nem lehet null.
	 * @param explanation Paraméter szöveges leírása, kötelező, nem lehet null.
	 */
	public ConfigEntry(String key, String explanation)	{
		this(key, explanation, null);
	}

	/**
	 * Key and explanation must not be null, or a NullPointerException is thrown. The default may
	 * be null. Value starts as null, not as the default. A new entry is visible, editable, not a
	 * password, and shows its label first.
	 */
	public ConfigEntry(String key, String explanation, String defaultvalue)	{

		if(key == null) throw new NullPointerException("null key");
		if(explanation == null) throw new NullPointerException("null explanation");

		Key = key;
		Explanation = explanation;
		LabelText = null;
		DefaultValue = defaultvalue;
		Value = null;

		IsPassword = false;
		IsReadOnly = false;
		IsVisible = true;
		IsLabelFirst = true;
	}


	/**
	 * The setters share the getter names and differ only by the boolean argument.
	 */
	public void isPassword(boolean ispassword) {
		IsPassword=ispassword;
	}
	public boolean isPassword() {
		return IsPassword;
	}

	public void isReadOnly(boolean isreadonly) {
		IsReadOnly=isreadonly;
	}
	public boolean isReadOnly() {
		return IsReadOnly;
	}


	public void isVisible(boolean isvisible) {
		IsVisible = isvisible;
	}
	public boolean isVisible() {
		return IsVisible;
	}


	public void isLabelFirst(boolean islabelfirst) {
		IsLabelFirst = islabelfirst;
	}
	public boolean isLabelFirst() {
		return IsLabelFirst;
	}

	public String getKey()	{
		return Key;
	}

	/**
	 * Beállítja a paraméter leírását.
	 *
	 * @param explanation Paraméter szöveges leírása, nem lehet null.
	 */
	public void setExplanation(String explanation)	{
		if(explanation == null) throw new NullPointerException("null explanation");
		Explanation = explanation;
	}
	/**
	 * Visszaadja a paraméter leírását.
	 *
	 * @return  Visszatérési érték: paraméter szöveges leírása.
	 */
	public String getExplanation()	{
		return Explanation;
	}

	public void setLabelText(String labeltext) {
		LabelText = labeltext;
	}
	/**
	 * When UTIL_.Empty treats LabelText as empty, the label is the key with a colon appended. For
	 * example, key "port" gives "port:".
	 */
	public String getLabelText() {
		if(!UTIL_.Empty(LabelText)) return LabelText;
		return new StringBuffer().append(Key).append(":").toString();

	}

	/**
	 * A paraméter alapértelmezett értékének beállítása és lekérdezése.
	 */
	public void setDefaultValue(String defaultvalue)	{
		DefaultValue = defaultvalue;
	}
	public String getDefaultValue()	{
		return DefaultValue;
	}

	/**
	 * A paraméter aktuális értékének beállítása és lekérdezése.
	 */
	public void setValue(String value)	{
		Value = value;
	}
	public String getValue()	{
		return Value;
	}

	/**
	 * A paraméterObject saját hashkódja.
	 * Ugyanaz, mint a kulcs (Key) String hashCodejaként
	 * visszadott hashkód.
	 */
	public int hashCode() {
		return Key.hashCode();
	}

	/**
	 *  A paraméter szöveges alakja.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("[ConfigEntry: ");
		sb.append("Key=");sb.append(Key);
		sb.append(", Value=");sb.append(Value);
		sb.append(", DefaultValue=");sb.append(DefaultValue);
		sb.append(", Explanation=");sb.append(Explanation);
		sb.append(", IsPassword=");sb.append(IsPassword);
		sb.append(", IsReadOnly=");sb.append(IsReadOnly);
		sb.append("]");
		return sb.toString();
	}


}
