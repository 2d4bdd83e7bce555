package hu.telvilia.epa.client.fir.sign.gui;

import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.A2ApiControl;
import hu.telvilia.cryptosigno.api.a2.xml.dsig.XMLSignContext;
import hu.telvilia.cryptosigno.api.a2.xml.objects.AnyElement;
import hu.telvilia.cryptosigno.app.common.config.AppWithConfigManager;
import hu.telvilia.cryptosigno.app.common.config.ConfigManager;
import hu.telvilia.cryptosigno.app.common.gui.MultiLinePanel;
import hu.telvilia.epa.client.CardsPanel_;
import hu.telvilia.epa.client.fir.sign.Main;
import hu.telvilia.epa.client.fir.sign.config.EPAConfigManager;

import java.awt.BorderLayout;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.gui.InputTextArea;
import telvilia.util.UTIL_;

/**
 * The last card of the wizard: signs the approved XML with the chosen signer key (XAdES, enveloping,
 * with the sign context of {@link CardsPanel#createSignContext}, which also time-stamps it when
 * the 'time-stamping' parameter is set), hands the signature to {@link Main#setXmlSignature} and,
 * when 'upload-url' is set, sends it there as 'upload-filename'.
 */
public class CardSignAndTransmit extends BaseCard
{
   //**************************************************************************
   //Variable definitions
   protected static Log LOGGER = LogFactory.getLog("hu.telvilia.epa.client.fir.sign.gui.CardSignAndTransmit");

   /** Name of the form field that carries the signature in an upload. */
   public static final String UPLOAD_FIELD_NAME = "file";

   protected MultiLinePanel StatusPanel;

   protected InputTextArea SignatureTextArea;

   //**************************************************************************
   //Method definitions

   //Constructor
   public CardSignAndTransmit(AppWithConfigManager app, String cardname, CardsPanel_ cardspanel) throws Exception
   {
      super(app, cardname, cardspanel);
   }

   //GUI creation
   @Override
   protected void initGUI() throws Exception
   {
      super.initGUI();

      AppAssistant ass = getAssistant();
      setHeaderText(ass.translateIt("Aláírás és továbbítás"));

      StatusPanel = new MultiLinePanel("");
      MainPanel.add(StatusPanel, BorderLayout.NORTH);

      SignatureTextArea = new InputTextArea();
      ass.setAccessibility(SignatureTextArea, "aláírás", "az elkészült XML aláírás",
            "hu.telvilia.epa.client.fir.sign.gui.CardSignAndTransmit#SignatureTextArea");
      SignatureTextArea.enableFocusChangeColoring(false);
      SignatureTextArea.setEditableState(false);
      MainPanel.add(SignatureTextArea, BorderLayout.CENTER);
   }

   //Re-initialize the form content
   @Override
   public void reinit()
   {
      SignatureTextArea.setText("");
      StatusPanel.setText("");
      super.reinit();
   }

   //Notify: signing starts when the card is shown
   @Override
   public void notifyShowed()
   {
      super.notifyShowed();

      // The last card: back stays possible until the work starts, and exit ends the program.
      ExitButton.setVisible(true);
      NextButton.setVisible(false);

      Runnable r = new Runnable()
      {
         public void run()
         {
            signAndTransmit_();
         }
      };
      Thread t = new Thread(r, "Sign and transmit");
      t.start();
   }

   @Override
   public void exit()
   {
      Main.sharedInstance().endOfUsingWithConfirm();
   }

   /** Signs, hands back and uploads; every failure is shown to the user. */
   protected void signAndTransmit_()
   {
      AppAssistant ass = getAssistant();
      disableAll();
      try
      {
         showStatus(ass.translateIt("Az aláírás készül ..."));
         String signature = sign();
         SignatureTextArea.setText(signature);

         ((Main)Main.sharedInstance()).setXmlSignature(signature);

         StringBuffer sb = new StringBuffer();
         sb.append(ass.translateIt("Az aláírás elkészült."));

         CardsPanel cardspanel = (CardsPanel)getCardsPanel();
         String uploadurl = cardspanel.getUpLoadUrl();
         if(!UTIL_.Empty(uploadurl))
         {
            showStatus(sb.toString() + "|" + ass.translateIt("Az aláírás beküldése folyamatban ..."));
            byte[] data = signature.getBytes("UTF-8");
            if(cardspanel.isTooBigForUpLoad(data.length))
            {
               Object[] args = {cardspanel.getMaxSizeForUpLoad()};
               throw new IOException(ass.translateIt("Az aláírás túl nagy a beküldéshez, a beküldhető legnagyobb méret: {0}.", args));
            }
            int code = upload(uploadurl, cardspanel.getUpLoadFileName(), data);
            Object[] args = {uploadurl, "" + code};
            sb.append("|");
            sb.append(ass.translateIt("Az aláírás beküldve: {0} ({1}).", args));
         }
         showStatus(sb.toString());
      }
      catch(Throwable t)
      {
         LOGGER.error("Got exception in signAndTransmit", t);
         showStatus(ass.translateIt("Az aláírás vagy a beküldés nem sikerült."));
         getConfigManager().handleThrowable(this, t);
      }
      finally
      {
         enableAll();
      }
   }

   /**
    * Signs the approved XML with the chosen key.
    *
    * @return the signature (enveloping the approved XML) as text
    */
   public String sign() throws Exception
   {
      CardsPanel cardspanel = (CardsPanel)getCardsPanel();
      A2ApiControl control = getConfigManager().getControl();

      XMLSignContext signcontext = cardspanel.createSignContext(control);
      Element element = cardspanel.getCardShowXML().getToBeSignedElement();
      signcontext.setChildElement(new AnyElement(element));

      Document signeddocument = control.serviceCreateSignatureDocument(signcontext);

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      Util.WriteTo(signeddocument, baos, true);
      return new String(baos.toByteArray(), "UTF-8");
   }

   /**
    * Sends the data to the url as a multipart/form-data POST (field {@link #UPLOAD_FIELD_NAME})
    * under the given file name.
    *
    * @return the HTTP answer code
    * @throws IOException if the connection fails or the answer is not 2xx
    */
   public static int upload(String uploadurl, String filename, byte[] data) throws IOException
   {
      if(UTIL_.Empty(filename))
         filename = "signature.xml";
      String boundary = "----FIRA" + System.currentTimeMillis();
      String crlf = "\r\n";

      URL url = new URL(uploadurl);
      URLConnection urlconnection = url.openConnection();
      if(!(urlconnection instanceof HttpURLConnection))
         throw new IOException("Not a HTTP address: " + uploadurl);
      HttpURLConnection connection = (HttpURLConnection)urlconnection;
      connection.setDoOutput(true);
      connection.setUseCaches(false);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

      StringBuffer head = new StringBuffer();
      head.append("--").append(boundary).append(crlf);
      head.append("Content-Disposition: form-data; name=\"").append(UPLOAD_FIELD_NAME)
          .append("\"; filename=\"").append(filename).append("\"").append(crlf);
      head.append("Content-Type: text/xml; charset=UTF-8").append(crlf).append(crlf);
      String tail = crlf + "--" + boundary + "--" + crlf;

      OutputStream os = connection.getOutputStream();
      try
      {
         os.write(head.toString().getBytes("UTF-8"));
         os.write(data);
         os.write(tail.getBytes("UTF-8"));
         os.flush();
      }
      finally
      {
         os.close();
      }

      int code = connection.getResponseCode();
      InputStream is = (code >= 400) ? connection.getErrorStream() : connection.getInputStream();
      if(is != null)
      {
         byte[] buffer = new byte[2048];
         while(is.read(buffer) != -1)
         {
         }
         is.close();
      }
      connection.disconnect();
      if(code < 200 || code > 299)
         throw new IOException("Upload to " + uploadurl + " refused: HTTP " + code);
      return code;
   }

   protected void showStatus(final String translatedtext)
   {
      StatusPanel.setText(translatedtext);
      StatusPanel.revalidate();
      StatusPanel.repaint();
   }

   public EPAConfigManager getConfigManager()
   {
      App app = getCardsPanel().getAssistant().getApp();
      AppWithConfigManager appwithconfigmanager = (AppWithConfigManager)app;
      ConfigManager configmanager = appwithconfigmanager.getConfigManager();
      return (EPAConfigManager)configmanager;
   }
}
