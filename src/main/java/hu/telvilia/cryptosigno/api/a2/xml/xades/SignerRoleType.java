package hu.telvilia.cryptosigno.api.a2.xml.xades;

import hu.telvilia.cryptosigno.api.ApiXMLException;
import hu.telvilia.cryptosigno.api.a2.xml.XMLUtils;
import hu.telvilia.cryptosigno.api.a2.xml.objects.SignerCertifiedRoles;
import hu.telvilia.cryptosigno.api.a2.xml.objects.SignerClaimedRoles;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XAdES SignerRole:
 * <pre>
 *   &lt;SignerRole&gt;
 *     &lt;ClaimedRoles&gt;&lt;ClaimedRole&gt;text&lt;/ClaimedRole&gt;+&lt;/ClaimedRoles&gt;?
 *     &lt;CertifiedRoles&gt;&lt;CertifiedRole Id="..." Encoding="..."&gt;base64 AC&lt;/CertifiedRole&gt;+&lt;/CertifiedRoles&gt;?
 *   &lt;/SignerRole&gt;
 * </pre>
 * createElement gives null when there are neither claimed nor certified roles.
 */
public class SignerRoleType extends XMLType
{
  protected SignerClaimedRoles SignerClaimedRoles;
  protected SignerCertifiedRoles SignerCertifiedRoles;
  protected String[] CertifiedRoleIds;

  /**
   * @param claimed the claimed roles, or null
   * @param certified the certified roles, or null
   * @param certifiedRoleIds one Id per certified role, or null for none
   */
  public SignerRoleType(SignerClaimedRoles claimed, SignerCertifiedRoles certified, String[] certifiedRoleIds)
    throws IllegalArgumentException
  {
    if (certifiedRoleIds != null && (certified == null || certified.size() != certifiedRoleIds.length))
    {
      throw new IllegalArgumentException("One Id per certified role is needed");
    }
    SignerClaimedRoles = claimed;
    SignerCertifiedRoles = certified;
    CertifiedRoleIds = certifiedRoleIds;
  }

  public SignerRoleType(Element el, String baseuri) throws ApiXMLException
  {
    String ns = checkXAdESNamespace(el);
    Element claimed = XMLUtils.GetChildElementOf(el, ns, TAG_ClaimedRoles, 0);
    if (claimed != null)
    {
      SignerClaimedRoles = new SignerClaimedRoles();
      int n = XMLUtils.ChildCountOf(claimed, ns, TAG_ClaimedRole);
      for (int i = 0; i < n; i++)
      {
        SignerClaimedRoles.addRole(XMLUtils.GetTextFromIgnoreEmptyLines(XMLUtils.GetChildElementOf(claimed, ns, TAG_ClaimedRole, i)));
      }
    }
    Element certified = XMLUtils.GetChildElementOf(el, ns, TAG_CertifiedRoles, 0);
    if (certified != null)
    {
      SignerCertifiedRoles = new SignerCertifiedRoles();
      int n = XMLUtils.ChildCountOf(certified, ns, TAG_CertifiedRole);
      CertifiedRoleIds = new String[n];
      for (int i = 0; i < n; i++)
      {
        Element role = XMLUtils.GetChildElementOf(certified, ns, TAG_CertifiedRole, i);
        SignerCertifiedRoles.addRole(new EncapsulatedPKIDataType(role, baseuri).getAttributeCertificate());
        CertifiedRoleIds[i] = role.getAttributeNS(null, "Id");
      }
    }
    TheState = 1;
    TheElement = el;
  }

  public SignerClaimedRoles getSignerClaimedRoles()
  {
    return SignerClaimedRoles;
  }

  public SignerCertifiedRoles getSignerCertifiedRoles()
  {
    return SignerCertifiedRoles;
  }

  public String getBaseLocalName()
  {
    return TAG_SignerRole;
  }

  public Element createElement(Document doc) throws ApiXMLException
  {
    TheElement = null;
    boolean hasClaimed = SignerClaimedRoles != null && SignerClaimedRoles.size() > 0;
    boolean hasCertified = SignerCertifiedRoles != null && SignerCertifiedRoles.size() > 0;
    if (!hasClaimed && !hasCertified)
    {
      return null;
    }
    String ns = getXAdESNamespace();
    Element elem = createElementInCorrectNamespace(doc);
    elem.appendChild(doc.createTextNode("\n"));
    if (hasClaimed)
    {
      Element roles = CreateElementInNamespace(doc, ns, TAG_ClaimedRoles);
      roles.appendChild(doc.createTextNode("\n"));
      for (int i = 0; i < SignerClaimedRoles.size(); i++)
      {
        roles.appendChild(CreateTextElement(doc, ns, TAG_ClaimedRole, SignerClaimedRoles.getRoleAt(i)));
        roles.appendChild(doc.createTextNode("\n"));
      }
      elem.appendChild(roles);
      elem.appendChild(doc.createTextNode("\n"));
    }
    if (hasCertified)
    {
      Element roles = CreateElementInNamespace(doc, ns, TAG_CertifiedRoles);
      roles.appendChild(doc.createTextNode("\n"));
      for (int i = 0; i < SignerCertifiedRoles.size(); i++)
      {
        EncapsulatedPKIDataType role = new EncapsulatedPKIDataType(SignerCertifiedRoles.getRoleAt(i));
        role.setXAdESVersion(getXAdESVersion());
        Element r = role.createElement(doc);
        if (CertifiedRoleIds != null && CertifiedRoleIds[i] != null && CertifiedRoleIds[i].length() > 0)
        {
          r.setAttributeNS(null, "Id", CertifiedRoleIds[i]);
        }
        roles.appendChild(r);
        roles.appendChild(doc.createTextNode("\n"));
      }
      elem.appendChild(roles);
      elem.appendChild(doc.createTextNode("\n"));
    }
    TheState = 0;
    TheElement = elem;
    return elem;
  }
}
