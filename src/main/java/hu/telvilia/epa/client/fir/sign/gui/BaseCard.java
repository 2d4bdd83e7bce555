/*
 * Common base type for this package's wizard cards; it adds no behaviour and hands the
 * application, card name and cards panel unchanged to BaseCard_.
 */
package hu.telvilia.epa.client.fir.sign.gui;

import hu.telvilia.cryptosigno.app.common.config.AppWithConfigManager;
import hu.telvilia.epa.client.BaseCard_;
import hu.telvilia.epa.client.CardsPanel_;

public class BaseCard extends BaseCard_
{
   //**************************************************************************
   //Method definitions
   public BaseCard(AppWithConfigManager app, String cardname, CardsPanel_ cardspanel) throws Exception
   {
      super(app, cardname, cardspanel);
   }
}
