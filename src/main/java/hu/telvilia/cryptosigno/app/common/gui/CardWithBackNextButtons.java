package hu.telvilia.cryptosigno.app.common.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.InProgressThread;
import telvilia.ext.client.SwingHelper;
import telvilia.gui.ButtonFactory;
import telvilia.gui.ButtonPanel;
import telvilia.gui.ProgressBar;

/**
 * One card of a CardsPanel: a main panel plus back, next and exit buttons. Back and next stay
 * hidden until init sets them from the card's position. No code in this class makes exit visible.
 */
public class CardWithBackNextButtons 
   extends JPanel
{

//=========> PROTECTED PROPERTIES

   /**
    * Az alkalmazás példénya
    */
   protected AppAssistant Assistant;
   
   
   /**
    * A fõ panel kerete
    */
   protected TitledBorder Border;
   
   
   /**
    * Tovább gomb
    */
   protected JButton NextButton;
   
   
   /**
    * Vissza gomb
    */
   protected JButton BackButton;
   

   /**
    * Befejezés gomb
    */
   protected JButton ExitButton;
   
   
   /**
    * A tovább vissza gombokat tartalmazó panel
    */
   protected ButtonPanel ButtonPanel;
   
   
   /**
    * A tovább vissza gombokat tartalmazó panel külsõ tárolója
    */
   protected JPanel ButtonPanelHolder;
   
   
   /**
    * Fõ megjelenítési panel
    */
   protected JPanel MainPanel;
   
   
   /**
    * Folyamatban-jelzõ
    */
   protected ProgressBar ProgressIndicator;
  
   
   /**
    * Folyamatban-jelzõ szál
    */
   protected InProgressThread IPTh;
   
   
   /**
    * A kártyás panel, az itteni kártya egy eleme
    */
   protected CardsPanel CardsPanel;
   
   
   /**
    * A kártya neve
    */
   protected String CardName;
   
   
   /**
    * Igaz, ha a kártya engedélyezett
    */
   protected boolean IsCardEnabled;
   
   
//=========> CONSTRUCTORS

   /**
    * @param app Az alkalmazás
    * @param name Kártyanév
    * @param cardspanel Kártyás-panel
    * @throws Exception Hiba esetén
    */
   public CardWithBackNextButtons(final App app, final String name, final CardsPanel cardspanel) throws Exception {
      super(new BorderLayout());
      Assistant = app.getAssistant();
      // A null name throws here. init finds cards by this name, so with duplicate names it uses
      // the first matching card's position.
      CardName = new String(name);
      // May be null. Back and next then stay visible after init, and clicking them does nothing.
      CardsPanel = cardspanel;
      IsCardEnabled = true;
      Border = BorderFactory.createTitledBorder(
                  BorderFactory.createRaisedBevelBorder(),
                  ""
               );
      // Both run inside this constructor. Subclass overrides therefore execute before the
      // subclass's own field initialisers.
      createGUI();
      initGUI();
   }  /* CardWithBackNextButtons() */
 
   
//=========> PROTECTED METHODS
  
   /**
    * A komponensek létrehozasa
    * 
    * @throws Exception Hiba esetén
    */
   protected void createGUI() throws Exception {
      MainPanel = new JPanel(new BorderLayout());
      MainPanel.setBorder(
            BorderFactory.createTitledBorder(
                  BorderFactory.createRaisedBevelBorder(),
                  ""
      ));
      ButtonPanel = new ButtonPanel();
      
      BackButton = ButtonFactory.CreateButton(
            18, 
            Assistant.getApp(), 
            "vissza", 
            "vissza az előző lépésre", 
            "hu.telvilia.cryptosigno.app.common.gui.CardWithBackNextButtons#BackButton");
      BackButton.setMnemonic(KeyEvent.VK_V);
      ButtonPanel.add(BackButton);
      BackButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            back();
         }});
      // Hidden until init decides from the card's position.
      BackButton.setVisible(false);
      NextButton = ButtonFactory.CreateButton(
            4, 
            Assistant.getApp(), 
            "tovább", 
            "folytatás a következő lépéssel", 
            "hu.telvilia.cryptosigno.app.common.gui.CardWithBackNextButtons#NextButton");
      NextButton.setMnemonic(KeyEvent.VK_T);
      ButtonPanel.add(NextButton);
      NextButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            next();
         }});
      NextButton.setVisible(false);
      ExitButton = ButtonFactory.CreateButton(
            41, 
            Assistant.getApp(), 
            "befejezés", 
            "befejezés", 
            "hu.telvilia.cryptosigno.app.common.gui.CardWithBackNextButtons#ExitButton");
      ExitButton.setMnemonic(KeyEvent.VK_B);
      ButtonPanel.add(ExitButton);
      ExitButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            exit();
         }});
      ExitButton.setVisible(false);
      ProgressIndicator = new ProgressBar();
      IPTh = new InProgressThread(ProgressIndicator);
      ButtonPanelHolder = new JPanel(new BorderLayout());
      ButtonPanelHolder.add(ButtonPanel, BorderLayout.CENTER);
      setBorder(Border);
      JPanel main = new JPanel(new BorderLayout());
      main.add(MainPanel, BorderLayout.CENTER);
      ProgressIndicator.setVisibility(1);
      ProgressIndicator.setHolderPanel(main, BorderLayout.SOUTH);
      JPanel holder = new JPanel(new BorderLayout());
      holder.add(main, BorderLayout.CENTER);
      holder.add(ButtonPanelHolder, BorderLayout.SOUTH);
      
      // The content is sized to half the screen in each direction, rounded down, e.g. 960 x 540 on
      // a 1920 x 1080 screen. The scroll pane adds scroll bars when the card is smaller.
      Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
      int x = screensize.width * 50 / 100;
      int y = screensize.height * 50 / 100;
      
      Dimension d = new Dimension(x, y);
      holder.setMinimumSize(d);
      holder.setPreferredSize(d);
      holder.setSize(d);
      
      JScrollPane scroll = new JScrollPane(holder);
      
      add(scroll, BorderLayout.CENTER);
   }  /* createGUI() */


   /**
    * A komponensek inicializalasa
    * 
    * @throws Exception Hiba esetén
    */
   protected void initGUI() throws Exception {
      
   }  /* initGUI() */
   
   
//========> PUBLIC METHODS
  
   /**
    * A kártyát megjelenítés elõtt inicializálja, ha a kártya az adott mûvelet
    * elsõ megjelenítésekor történõ elsõ inicializálás.
    * Újbóli megjelenítés esetén ezt kell meghívni.
    */
   public void init() {
      // Without a CardsPanel both buttons are shown.
      if (CardsPanel != null) {
      boolean back = true;
      boolean next = true;
      int thiscardno = -1;
      int n = CardsPanel.getCardCount();
      // Card numbers are 1-based, as in CardsPanel.
      for (int i = 1; i <= n; i++) {
         // Every card in the panel must be a CardWithBackNextButtons, or this cast throws.
         CardWithBackNextButtons card = 
            (CardWithBackNextButtons)CardsPanel.getCard(i);
         // Cards are matched by name, not by identity.
         if (card.getCardName().equals(getCardName())) {
            thiscardno = i;
            break;
         }   /* if() */
      }  /* for() */
      
      
      // If no card with this name is found, both buttons stay visible.
      if (thiscardno > -1) {
         // Disabled cards are skipped. Back is hidden when every earlier card is disabled, and
         // Next when every later one is.
         back = CardsPanel.hasPrevCard(thiscardno);
         next = CardsPanel.hasNextCard(thiscardno);
      }   /* if() */
      
      BackButton.setVisible(back);
      NextButton.setVisible(next);
      } else {
         BackButton.setVisible(true);
         NextButton.setVisible(true);   
      }   /* if */
   }  /* init() */


   /**
    * Feltölti pl.: a widgeteket
    */
   public void reinit() {
      // Here it only recomputes button visibility.
      init();   
   }  /* reinit() */

   
   /**
    * Kilépéskor hívyatik
    */
   public void exit() {
      
   }  /* exit() */

   
   /**
    * Vissza gomb lenyomásakor hívyatik
    */
   public void back() {
      // With no CardsPanel the click does nothing.
      if (CardsPanel != null) {
         CardsPanel.showPrevCard();
      }   /* if */
   }  /* back() */
   
   
   /**
    * Tovább gomb lenyomásakor hívyatik
    */
   public void next() {
      if (CardsPanel != null) {
         CardsPanel.showNextCard();
      }   /* if */
   }  /* next() */
   
   
   /**
    * Akkor hívyatik meg, mikor a kártya már megjelent
    */
   public void notifyShowed() {
   }  /* notifyShowed() */
   
   
   /**
    * Minden widgetet engedélyeztet
    */
   public void enableAll() {
      // Applied through the event dispatch thread, so this can be called from a worker thread.
      Runnable r = new Runnable() {
         public void run() {
            BackButton.setEnabled(true);
            NextButton.setEnabled(true);
            ExitButton.setEnabled(true);
         }
      };
      SwingHelper.RunOnEventDispatchThread(r);
   }  /* enableAll() */
   
   
   /**
    * Minden widgetet letilt. 
    * Miután befejezõdött az amiarra váslasztották a kártyát, célszerû 
    * a befejezzés gombot jelentsen csak meg, melynek megnyomására egyik letiltott 
    * elem se váltson x un. hotot.
    */
   public void disableAll() {
      // Only the three buttons are disabled. MainPanel contents are left as they are.
      Runnable r = new Runnable() {
         public void run() {
            BackButton.setEnabled(false);
            NextButton.setEnabled(false);
            ExitButton.setEnabled(false);
         }
      };
      SwingHelper.RunOnEventDispatchThread(r);
   }
   
   
//============> GETTERS
   
   /**
    * Getter for property: Assistant
    * 
    * @return Value of property: Assistant
    */
   public AppAssistant getAssistant() {
      return Assistant;
   }  /* getAssistant() */

   
   /**
    * Getter for property: CardsPanel
    * 
    * @return Value of property: CardsPanel
    */
   public CardsPanel getCardsPanel() {
      return CardsPanel;
   }  /* getCardsPanel() */
   
   
   /**
    * Getter for property: CardName
    * 
    * @return Value of property: CardName
    */
   public String getCardName() {
      return CardName;
   }  /* getCardName() */
   
   
   /**
    * Getter for property: MainPanel
    * 
    * @return Value of property: MainPanel
    */
   public JPanel getMainPanel() {
      return MainPanel;
   }  /* getMainPanel() */
   
   
   /**
    * Getter for property: ButtonPanel
    * 
    * @return Value of property: ButtonPanel
    */
   public ButtonPanel getButtonPanel() {
      return ButtonPanel;
   }  /* getButtonPanel() */
   
   
   /**
    * Getter for property: NextButton
    * 
    * @return Value of property: NextButton
    */
   public JButton getNextButton() {
      return NextButton;
   }  /* getNextButton() */
   
   
   /**
    * Getter for property: BackButton
    * 
    * @return Value of property: BackButton
    */
   public JButton getBackButton() {
      return BackButton;
   }  /* getBackButton() */
   
   
   /**
    * Getter for property: ExitButton
    * 
    * @return Value of property: ExitButton
    */
   public JButton getExitButton() {
      return ExitButton;
   }  /* getExitButton() */
   
   
   /**
    * Getter for property: IsCardEnabled
    * 
    * @return Value of property: IsCardEnabled
    */
   public boolean isCardEnabled() {
      return IsCardEnabled;
   }  /* isCardEnabled() */
   
   
//========> SETTERS
   
   /**
    * Setter for property: IsCardEnabled
    * 
    * @param b New value of property: IsCardEnabled
    */
   public void setCardEnabled(final boolean b) {
      // Only affects which card CardsPanel moves to. Button visibility already set by init on
      // other cards is not updated.
      IsCardEnabled = b;
   }  /* setCardEnabled() */
   
}
