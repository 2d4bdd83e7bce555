/*
 * Moves data between an NRInput store and the MusterRoll, Purpose and Token objects handled once a
 * token has been created. ApplyMusterRoll writes a MusterRoll's fields into the "MusterRoll" group
 * of an input, and CreateMusterRoll reads the same thirteen keys back, so the two must agree on
 * key names and value types. The other helpers read a Token's SignedTokenProperties. They sort its
 * Purpose through one fixed instanceof chain to get a registry id or a display name, and take
 * organization data from the registry id or else from the subject's name. All methods are static
 * and hold no state between calls.
 */
package hu.telvilia.cryptosigno.app.common.nr;

import hu.telvilia.cryptosigno.api.nr.NRFactory;
import hu.telvilia.cryptosigno.api.nr.NRUtil;
import hu.telvilia.cryptosigno.api.nr.xml.objects.Affirmation;
import hu.telvilia.cryptosigno.api.nr.xml.objects.EntityData;
import hu.telvilia.cryptosigno.api.nr.xml.objects.Forwarding;
import hu.telvilia.cryptosigno.api.nr.xml.objects.LendPetition;
import hu.telvilia.cryptosigno.api.nr.xml.objects.Message;
import hu.telvilia.cryptosigno.api.nr.xml.objects.MusterRoll;
import hu.telvilia.cryptosigno.api.nr.xml.objects.NRSInfo;
import hu.telvilia.cryptosigno.api.nr.xml.objects.Notification;
import hu.telvilia.cryptosigno.api.nr.xml.objects.Purpose;
import hu.telvilia.cryptosigno.api.nr.xml.objects.RegistryId;
import hu.telvilia.cryptosigno.api.nr.xml.objects.RetrievalPetition;
import hu.telvilia.cryptosigno.api.nr.xml.objects.RolloutAffirmation;
import hu.telvilia.cryptosigno.api.nr.xml.objects.RolloutPetition;
import hu.telvilia.cryptosigno.api.nr.xml.objects.SignedTokenProperties;
import hu.telvilia.cryptosigno.api.nr.xml.objects.StoragePetition;
import hu.telvilia.cryptosigno.api.nr.xml.objects.Token;
import hu.telvilia.cryptosigno.api.nr.xml.objects.ValidityPeriodNotification;
import hu.telvilia.cryptosigno.app.common.InputDataItem;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import telvilia.ext.client.AppAssistant;
import telvilia.util.UTIL_;

/** Token létrehozás utáni műveletsort megvalósító metódusokat tartalmazó osztály.
*/
public class NROperationUtils {

/** Alkalmazza a paraméterként megadott MusterRoll adatait, vagyis kiüríti a
* régi értékeket a rájuk vonatkozó inputokban, és beállítja őket a MusterRoll
* aktuális értékeire.
*/
public static void ApplyMusterRoll(MusterRoll musterroll, NRInput input) {
	// Every value is read from the MusterRoll before the input is touched, so a null field is
	// still written back as an entry holding null rather than being skipped.
	RegistryId registryid = musterroll.getRegistryId();
	Date registrydate = musterroll.getRegistryDate();
	Date receivedat = musterroll.getReceivedAt();
	String receivemethod = musterroll.getReceiveMethod();
    String deliverynumber = musterroll.getDeliveryNumber();
    Forwarding sendin = musterroll.getSendIn();
	String musterrollnumber = musterroll.getMusterRollNumber();
	int numberofattachment = musterroll.getNumberOfAttachments();
	String labelling = musterroll.getLabelling();
	String description = musterroll.getDescription();
	List keywordlist = musterroll.getKeywordList();
	Date expirationdate = musterroll.getExpirationDate();
    Date acceptancedate = musterroll.getAcceptanceDate();

    // Old entries are removed first so that each put below adds a new item for the key instead of
    // sitting beside a stale one.
    input.remove("MusterRoll", "RegistryId");
    input.remove("MusterRoll", "RegistryDate");
    input.remove("MusterRoll", "ReceivedAt");
    input.remove("MusterRoll", "ReceiveMethod");
    input.remove("MusterRoll", "DeliveryNumber");
    input.remove("MusterRoll", "SendIn");
    input.remove("MusterRoll", "MusterRollNumber");
    input.remove("MusterRoll", "NumberOfAttachments");
    input.remove("MusterRoll", "Labelling");
    input.remove("MusterRoll", "Description");
    input.remove("MusterRoll", "Keywords");
    input.remove("MusterRoll", "ExpirationDate");
    input.remove("MusterRoll", "AcceptanceDate");

    // Each item carries its group, key, declared class name and value, and these keys and class
    // names must match the casts in CreateMusterRoll.
    input.put(new InputDataItem("MusterRoll", "RegistryId",
            "hu.telvilia.cryptosigno.api.nr.xml.objects.RegistryId", registryid));
    input.put(new InputDataItem("MusterRoll", "RegistryDate",
            "java.util.Date", registrydate));
    input.put(new InputDataItem("MusterRoll", "ReceivedAt",
            "java.util.Date", receivedat));
    input.put(new InputDataItem("MusterRoll", "ReceiveMethod",
            "java.lang.String", receivemethod));
    input.put(new InputDataItem("MusterRoll", "DeliveryNumber",
            "java.lang.String", deliverynumber));
    input.put(new InputDataItem("MusterRoll", "SendIn",
            "hu.telvilia.cryptosigno.api.nr.xml.objects.Forwarding", sendin));
    input.put(new InputDataItem("MusterRoll", "MusterRollNumber",
            "java.lang.String", musterrollnumber));
    // The int count is stored as text, for example 3 becomes "3", because CreateMusterRoll casts
    // this entry to String and passes it to the String setter.
    input.put(new InputDataItem("MusterRoll", "NumberOfAttachments",
            "java.lang.String", "" + numberofattachment));
    input.put(new InputDataItem("MusterRoll", "Labelling",
            "java.lang.String", labelling));
    input.put(new InputDataItem("MusterRoll", "Description",
            "java.lang.String", description));
    input.put(new InputDataItem("MusterRoll", "Keywords",
            "java.util.List", keywordlist));
    input.put(new InputDataItem("MusterRoll", "ExpirationDate",
            "java.util.Date", expirationdate));
    input.put(new InputDataItem("MusterRoll", "AcceptanceDate",
            "java.util.Date", acceptancedate));
}

/** Létrehozza a paraméterként megadott input felhasználásával a MusterRoll objektumot.
*/
public static MusterRoll CreateMusterRoll(NRInput input) {
	MusterRoll musterroll;
	musterroll = new MusterRoll();

    // Each field is read from the "MusterRoll" group under the key ApplyMusterRoll writes. A key
    // that is absent or holds another type either sets null or fails the cast, depending on what
    // getInputDataObject returns.
    musterroll.setRegistryId((RegistryId) input.getInputDataObject("MusterRoll", "RegistryId"));
    musterroll.setRegistryDate((Date) input.getInputDataObject("MusterRoll", "RegistryDate"));
    musterroll.setReceivedAt((Date) input.getInputDataObject("MusterRoll", "ReceivedAt"));
    musterroll.setReceiveMethod((String) input.getInputDataObject("MusterRoll", "ReceiveMethod"));
    musterroll.setDeliveryNumber((String) input.getInputDataObject("MusterRoll", "DeliveryNumber"));
    musterroll.setSendIn((Forwarding) input.getInputDataObject("MusterRoll", "SendIn"));
    musterroll.setMusterRollNumber((String) input.getInputDataObject("MusterRoll", "MusterRollNumber"));
    // This entry is cast to String, matching the text form stored by ApplyMusterRoll rather than
    // the int its getter returns.
    musterroll.setNumberOfAttachments((String) input.getInputDataObject("MusterRoll", "NumberOfAttachments"));
    musterroll.setLabelling((String) input.getInputDataObject("MusterRoll", "Labelling"));
    musterroll.setDescription((String) input.getInputDataObject("MusterRoll", "Description"));
    musterroll.setKeywordList((List) input.getInputDataObject("MusterRoll", "Keywords"));
    musterroll.setExpirationDate((Date) input.getInputDataObject("MusterRoll", "ExpirationDate"));
    musterroll.setAcceptanceDate((Date) input.getInputDataObject("MusterRoll", "AcceptanceDate"));

	return musterroll;
}

/** Adott a paraméterként megadott input értékét adja hozzá a paraméterként megadott
* MusterRollhoz. Ha a MusterRoll már tartalmaz ReceivedAt értéket, akkor nem csinál semmit.
*/
public static void SetMusterRollReceivedAt(MusterRoll musterroll, NRInput input) {
	// A value already on the MusterRoll takes priority, so calling this again never overwrites an
	// earlier receipt time.
	if (musterroll.getReceivedAt() != null) {
		return;
	}
	musterroll.setReceivedAt((Date) input.getInputDataObject("MusterRoll", "ReceivedAt"));
	// If the input holds no ReceivedAt either, the current time is used, so after this method the
	// field is never null.
	if (musterroll.getReceivedAt() == null) {
		musterroll.setReceivedAt(new Date());
	}
}

/** Visszaadja a paraméterként megadott irány inverzét.
*/
public static String InverseDirection(String direction) {
    // The value returned by CheckDirection is what gets compared. "INPUT" maps to "OUTPUT", and
    // any other result, including "OUTPUT", maps to "INPUT".
    String origdirection = NRFactory.CheckDirection(direction);
    if (origdirection.equals("INPUT")) {
        return "OUTPUT";
    } else {
        return "INPUT";
    }
}

/** Kiszámolja és viaszaadja a feldolgozás státuszát a feldolgozás alatt keletkezett üzenetek alapján.
*/
public static String DetermineStatus(List messagelist) {
    // A null or empty list means no messages were produced, so the status is "OK" without looking
    // further.
    if (messagelist == null || messagelist.size() == 0) {
        return "OK";
    }
    // A list that has messages but no error type yields "INFO". For example, two non-error
    // messages give "INFO", while one error among them gives "ERROR".
    String status = "INFO";
    int n = messagelist.size();
    Message message;
    for (int i = 0; i < n; i++) {
        message = (Message) messagelist.get(i);
        // The loop stops at the first error, because nothing later in the list can change the
        // result.
        if (message.getType().equals(Message.TYPE_ERROR)) {
            status = "ERROR";
            break;
        }
    }
    return status;
}

/** Létrehozza és visszaadja a paraméterként megadott MusterRoll egy klónját.
*/
public static MusterRoll Clone(MusterRoll musterroll) {
	MusterRoll retval;

	retval = new MusterRoll();
	// The fields are passed across one by one through the getters and setters, and the copy covers
	// the same thirteen fields that ApplyMusterRoll handles.
	retval.setRegistryId(musterroll.getRegistryId());
	retval.setRegistryDate(musterroll.getRegistryDate());
	retval.setReceivedAt(musterroll.getReceivedAt());
	retval.setReceiveMethod(musterroll.getReceiveMethod());
	retval.setDeliveryNumber(musterroll.getDeliveryNumber());
	retval.setSendIn(musterroll.getSendIn());
	retval.setMusterRollNumber(musterroll.getMusterRollNumber());
	retval.setNumberOfAttachments(musterroll.getNumberOfAttachments());
	retval.setLabelling(musterroll.getLabelling());
	retval.setDescription(musterroll.getDescription());
	retval.setKeywordList(musterroll.getKeywordList());
	retval.setExpirationDate(musterroll.getExpirationDate());
    retval.setAcceptanceDate(musterroll.getAcceptanceDate());

	return retval;
}

/** Létrehozza és visszaadja a paraméterként megadott Purpose egy klónját.
*/
public static Purpose Clone(Purpose purpose) {
	Purpose retval = null;

    // The branch order matches GetRegistryId and both GetPurposeName methods, and only the
    // matching branch's constructor arguments are carried into the new object.
    if (purpose instanceof Affirmation) {
        RolloutAffirmation affirmation = (RolloutAffirmation) purpose;
        retval = new RolloutAffirmation(affirmation.getRegistryId());
    } else if (purpose instanceof Notification) {
        ValidityPeriodNotification notification = (ValidityPeriodNotification) purpose;
        retval = new ValidityPeriodNotification(notification.getExpirationInformationList());
    } else if (purpose instanceof LendPetition) {
        LendPetition petition = (LendPetition) purpose;
        retval = new LendPetition(petition.getRegistryId());
	} else if (purpose instanceof RetrievalPetition) {
		RetrievalPetition petition = (RetrievalPetition) purpose;
		// A retrieval petition holds either a list of registry ids or a date range. A null list
		// therefore rebuilds the date-range form, and any other value rebuilds the list form.
		if (petition.getRegistryIdList() == null) {
			retval = new RetrievalPetition(petition.getFromDateInclusive(), petition.getToDateInclusive());
		} else {
			retval = new RetrievalPetition(petition.getRegistryIdList());
		}
	} else if (purpose instanceof RolloutPetition) {
        RolloutPetition petition = (RolloutPetition) purpose;
		retval = new RolloutPetition(petition.getRegistryId());
	} else {
		// Any purpose that matches none of the earlier checks is handled as a StoragePetition.
		StoragePetition petition = (StoragePetition) purpose;
		retval = new StoragePetition(petition.getRegistryId());
	}

    return retval;
}

/** Visszatér a paraméterként megadott objektum RegistryId értékével. Ha az objektum
* nem tartalmazza a RegistryId értéket, akkor null értéket ad vissza.
*/
public static RegistryId GetRegistryId(Purpose purpose) {
	RegistryId registryid = null;

    // Only purposes tied to a single record return an id here. The notification and retrieval
    // branches return null, and callers such as GetOrganization use that null to fall back to the
    // subject.
    if (purpose instanceof Affirmation) {
        RolloutAffirmation affirmation = (RolloutAffirmation) purpose;
        registryid = affirmation.getRegistryId();
    } else if (purpose instanceof Notification) {
        ValidityPeriodNotification notification = (ValidityPeriodNotification) purpose;
        // Null is returned on purpose, since a notification or retrieval petition is not tied to
        // one registry id.
        registryid = null;
    } else if (purpose instanceof LendPetition) {
        LendPetition petition = (LendPetition) purpose;
        registryid = petition.getRegistryId();
    } else if (purpose instanceof RetrievalPetition) {
        RetrievalPetition petition = (RetrievalPetition) purpose;
        registryid = null;
    } else if (purpose instanceof RolloutPetition) {
        RolloutPetition petition = (RolloutPetition) purpose;
        registryid = petition.getRegistryId();
    } else {
        StoragePetition petition = (StoragePetition) purpose;
        registryid = petition.getRegistryId();
    }

    return registryid;
}

/** Visszatér a paraméterként megadott Token RegistryId értékével. Ha a Token
* nem tartalmazza a RegistryId értéket, akkor null értéket ad vissza.
*/
public static RegistryId GetRegistryId(Token token) {
	// Both the SignedTokenProperties and its Purpose are dereferenced without null checks, so both
	// must be present on the token.
	Purpose purpose = token.getSignedTokenProperties().getPurpose();
	return GetRegistryId(purpose);
}

/** Visszaadja a paramétérként megadott token-ben lévő MusterRoll objektum értékét.
*/
public static MusterRoll GetMusterRoll(Token token) {
	MusterRoll musterroll;
    SignedTokenProperties signedtokenproperties;
    NRSInfo nrsinfo;

	musterroll = null;

    signedtokenproperties = token.getSignedTokenProperties();
    // The NRSInfo may be absent, and then the method returns null instead of failing.
    nrsinfo = signedtokenproperties.getNRSInfo();
	if (nrsinfo != null) {
		musterroll = nrsinfo.getMusterRoll();
	}

	return musterroll;
}

/** Visszatér a paraméterként megadott Token Purpose objektumának szöveges megnevezésével.
*/
public static String GetPurposeName(Token token) {
	String purposename = "";
    Purpose purpose = token.getSignedTokenProperties().getPurpose();

    // The names returned are the simple class names of the concrete purpose types, chosen through
    // the same branch order used in Clone.
    if (purpose instanceof Affirmation) {
        purposename = "RolloutAffirmation";
    } else if (purpose instanceof Notification) {
        purposename = "ValidityPeriodNotification";
    } else if (purpose instanceof LendPetition) {
        purposename = "LendPetition";
    } else if (purpose instanceof RetrievalPetition) {
        purposename = "RetrievalPetition";
    } else if (purpose instanceof RolloutPetition) {
        purposename = "RolloutPetition";
    } else {
        purposename = "StoragePetition";
    }

    return purposename;
}

/** Visszatér a paraméterként megadott Token Purpose objektumának lefordított megnevezésével.
*/
public static String GetPurposeName(Token token, AppAssistant assistant) {
	String retval = "";
	String purposename = "";
    Purpose purpose = token.getSignedTokenProperties().getPurpose();

    if (purpose instanceof Affirmation) {
        purposename = "RolloutAffirmation";
        // Each branch passes a fixed Hungarian phrase to translateIt, and the translated text is
        // what the method returns.
        retval = assistant.translateIt("visszakapás megerősítése");
    } else if (purpose instanceof Notification) {
        purposename = "ValidityPeriodNotification";
        retval = assistant.translateIt("értesítési dátum lejárati értesítés");
    } else if (purpose instanceof LendPetition) {
        purposename = "LendPetition";
        retval = assistant.translateIt("kikérési kérelem");
    } else if (purpose instanceof RetrievalPetition) {
        purposename = "RetrievalPetition";
        retval = assistant.translateIt("visszakeresési kérelem");
    } else if (purpose instanceof RolloutPetition) {
        purposename = "RolloutPetition";
        retval = assistant.translateIt("visszaadási kérelem");
    } else {
        purposename = "StoragePetition";
        retval = assistant.translateIt("tárolási kérelem");
    }

    return retval;
}

/** Létrehozza a subject EntityData-ját az input alapján. Ha a szervezeti adatok vagy
 *  az e-mail cím hiányoznak, akkor a subject tanúsítványából veszi az értékeket.
 */
public static EntityData CreateSubjectEntityDataFrom(NRInput input) {
	// All four values come from the "SignedTokenProperties" group. The certificate serves as the
	// fallback source for both the name and the email.
	X509Certificate subjectcertificate = (X509Certificate) input.getInputDataObject("SignedTokenProperties", "Subject");
	String subjectorganization = (String) input.getInputDataObject("SignedTokenProperties", "SubjectOrganization");
	String subjectorganizationunit = (String) input.getInputDataObject("SignedTokenProperties", "SubjectOrganizationUnit");
	String subjectemailaddress = (String) input.getInputDataObject("SignedTokenProperties", "SubjectEmailAddress");

	String name = null;
	// A name is built only when both organization and unit are non-empty. For example, unit "Dev"
	// and organization "Org1" give "OU=Dev, O=Org1", which is the form GetOrganization and
	// GetOrganizationUnit parse.
	if (!UTIL_.Empty(subjectorganization) && !UTIL_.Empty(subjectorganizationunit)) {
		StringBuffer sb = new StringBuffer();
		sb.append("OU="); sb.append(subjectorganizationunit); sb.append(", "); sb.append("O="); sb.append(subjectorganization);
		name = sb.toString();
	}
	// If either organization part is missing, the certificate's common name is used instead of a
	// partial OU/O string.
	if (name == null) name = NRUtil.GetCommonName(subjectcertificate);

	String email = null;
	// An email given in the input takes priority, and the certificate's subject email is used only
	// when the input value is empty.
	if (!UTIL_.Empty(subjectemailaddress)) email = subjectemailaddress;
	if (email == null) email = NRUtil.GetSubjectEmail(subjectcertificate);

	EntityData entitydata = new EntityData(subjectcertificate, name, email);
	return entitydata;
}

// Az organization és organizationunit értékét a token RegistryId-jából nyerem ki, ha
// nem talál, akkor a subject-ből.
/** Visszaadja a paraméterként megadott Token organizáció értékét.
*/
public static String GetOrganization(Token token) {
	// The registry id comes first. When one exists, its organization is returned even if that
	// value is null, and the subject name is never consulted.
	RegistryId registryid = GetRegistryId(token);
	if (registryid != null) return registryid.getOrganization();

	EntityData subject = token.getSignedTokenProperties().getSubject();
	String name = subject.getName();
	String organization = null;

	// The subject name is split on commas and line or form-feed characters, and each part is
	// trimmed. For "OU=Dev, O=Org1" the parts are "OU=Dev" and "O=Org1".
	StringTokenizer stok = new StringTokenizer(name, ",\n\r\f");
	while (stok.hasMoreTokens()) {
		String tmp = stok.nextToken().trim();
        // "OU=Dev" does not match, because it starts with "OU" rather than "O=", so only a true
        // organization part is taken. The first match wins.
        if (tmp.startsWith("O=")) {
            organization = UTIL_.Substr(tmp, 3);
            break;
        }
	}
	// Null is returned when the subject name has no part starting with "O=".
	return organization;
}

/** Visszaadja a paraméterként megadott Token organizationUnit értékét.
*/
public static String GetOrganizationUnit(Token token) {
	// The same priority as GetOrganization applies here. A registry id, when present, decides the
	// result.
	RegistryId registryid = GetRegistryId(token);
	if (registryid != null) return registryid.getOrganizationUnit();

	EntityData subject = token.getSignedTokenProperties().getSubject();
	String name = subject.getName();
	String organizationunit = null;

	StringTokenizer stok = new StringTokenizer(name, ",\n\r\f");
	while (stok.hasMoreTokens()) {
		String tmp = stok.nextToken().trim();
        // The first trimmed part starting with "OU=" is used, and null is returned when there is
        // none.
        if (tmp.startsWith("OU=")) {
            organizationunit = UTIL_.Substr(tmp, 4);
            break;
        }
	}
	return organizationunit;
}

}
