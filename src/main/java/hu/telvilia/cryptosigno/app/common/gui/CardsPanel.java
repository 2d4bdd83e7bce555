package hu.telvilia.cryptosigno.app.common.gui;

import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.gui.CardPanel;
import telvilia.gui.GUI_;

/**
 * Every card added here must be a CardWithBackNextButtons. showCard and the navigation lookups
 * cast each card.
 */
public class CardsPanel 
   extends CardPanel
{

//========> PROTECTED PROPERTIES
 
   /**
    * Az alkalmazás asszisztense
    */
   protected AppAssistant Assistant;
   
   
//========> CONSTRUCTORS
  
   /**
    * Konstruktor
    * 
    * @param app Az alkalmazás
    */
   public CardsPanel(final App app) {
      super();
      setBorder(GUI_.GetNormalBorder());
      Assistant = app.getAssistant();
   }  /* CardsPanel() */
   
   
//========> GETTERS
  
   /**
    * Getter for property: Assistant
    * 
    * @return Value of property: Assistant
    */
   public AppAssistant getAssistant() {
      return Assistant;
   }  /* getAssistant() */
   
   
//========> PUBLIC METHODS
  
   @Override
   public void showCard(int n) {
      super.showCard(n);
      // Both showCard overloads call notifyShowed on the card that is current after the switch.
      CardWithBackNextButtons card = (CardWithBackNextButtons)getActualCard(); 
      card.notifyShowed();   
   }  /* showCard(); */


   @Override
   public void showCard(String name) {
      super.showCard(name);   
      CardWithBackNextButtons card = (CardWithBackNextButtons)getActualCard(); 
      card.notifyShowed();   
   }  /* showCard(); */


   /**
    * A következõ kártya azonosítójának lekérése az aktuális kártya 
    * azonosítója alapján
    * 
    * @return A következõ kártya azonosítója az aktuális után
    */
   public int getNextCardNO() {
      return getNextCardNO(getActualCardNO());   
   }  /* getNextCardNO() */


   /**
    * A következõ kártya azonosítójának lekérése a paraméterként megadott 
    * kártya azonosítója alapján
    * 
    * @param n Kártya azonosítója
    * @return A következõ kártya azonosítója a megadott azonosítójú után, vagy 0
    */
   public int getNextCardNO(final int n) {
      // 0 means no next card, since card numbers start at 1.
      int k = 0;
      int j = n + 1;
      int n1 = getCardCount();
      // Skips disabled cards. E.g. with 4 cards and card 3 disabled, the next after 2 is 4. With n
      // at or past the last card, the loop does not run.
      for (int i = j; i <= n1; i++) {
         CardWithBackNextButtons card = (CardWithBackNextButtons)getCard(i); 
         if (card.isCardEnabled()) {
            k = i; break;   
         }  /* if() */
      }  /* for() */
      
      return k;
   }  /* getNextCardNO() */


   /**
    * Igaz, ha létezik következõ az aktuális kártyánál
    * 
    * @return Igaz, ha létezik leendõ kártya
    */
   public boolean hasNextCard() {
      return hasNextCard(getActualCardNO());   
   }  /* hasNextCard() */


   /**
    * Igaz, ha létezik következõ a megadott azonosítóju kártyánál
    * 
    * @param n Azonosító, melynél a következõt nézi
    * @return Igaz, ha létezik leendõ kártya
    */
   public boolean hasNextCard(int n) {
      boolean hasnext = false;
      if (getNextCardNO(n) > 0) {
         hasnext = true;   
      }  /* if() */
      
      return hasnext;
   }  /* hasNextCard() */


   /**
    * Az aktuális kártya utáni megjelenítése
    */
   public void showNextCard() {
      // At the last enabled card this does nothing.
      if (hasNextCard()) {
         showCard(getNextCardNO());  
      }  /* if() */
   }  /* showNextCard() */
   
   
   /**
    * Az elõzõ kártya azonosítójának lekérése az aktuális kártya 
    * azonosítója alapján
    * 
    * @return Az elõzõ kártya azonosítója az aktuális elõtt
    */
   public int getPrevCardNO() {
      return getPrevCardNO(getActualCardNO());   
   }  /* getPrevCardNO() */


   /**
    * Az elõzõ kártya azonosítójának lekérése a paraméterként megadott 
    * kártya azonosítója alapján
    * 
    * @param n Kártya azonosítója
    * @return Az elõzõ kártya azonosítója a megadott azonosítójú elõtt, vagy 0
    */
   public int getPrevCardNO(int n) {
      int k = 0;
      int j = n - 1;
      // Counts down to 1, skipping disabled cards. With n of 1 or less the loop does not run and 0
      // is returned.
      for (int i = j; i >= 1; i--) {
         CardWithBackNextButtons card = (CardWithBackNextButtons)getCard(i); 
         if (card.isCardEnabled()) {
            k = i; break;   
         }  /* if() */
      }  /* for() */
      
      return k;
   }  /* getPrevCardNO() */


   /**
    * Igaz, ha létezik elõzõ az aktuális kártyánál
    * 
    * @return Igaz, ha létezik elõzõ kártya
    */
   public boolean hasPrevCard() {
      return hasPrevCard(getActualCardNO());   
   }  /* hasPrevCard() */


   /**
    * Igaz, ha létezik elõzõ a megadott azonosítóju kártyánál
    * 
    * @param n Azonosító, melynél az elõzõt nézi
    * @return Igaz, ha létezik elõzõ kártya
    */
   public boolean hasPrevCard(int n) {
      boolean hasprev = false;
      if (getPrevCardNO(n) > 0) {
         hasprev = true;   
      }  /* if() */
      
      return hasprev;
   }  /* hasPrevCard() */


   /**
    * Az aktuális kártya elõttinek megjelenítése
    */
   public void showPrevCard() {
      // At the first enabled card this does nothing.
      if (hasPrevCard()) {
         showCard(getPrevCardNO());
      }  /* if() */
   }  /* showPrevCard() */

   
}
