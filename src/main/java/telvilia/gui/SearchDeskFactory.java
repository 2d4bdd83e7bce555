/*
 * Builds a complete search panel in three steps. First it creates a SearchDeskModel for the given
 * object and fills it with icons, tooltips and accessibility texts, each keyed by a control name
 * and a state. Then it builds the SearchDesk view on the caller's holder panel from that already
 * filled model. Last it starts a SearchDeskControl that ties the model, the view and the result
 * viewer together. Because of this order, the view's constructor receives a model that already
 * carries every picture and text, and the controller receives both finished objects. Only the view
 * is returned.
 */
package telvilia.gui;

import java.util.Properties;

import javax.swing.JPanel;

import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.sql.DBOModel;
import telvilia.sql.JDBC;

/**
 * Has no fields, so each call to create builds its own model, view and controller, and no state
 * carries over between calls.
 */
public class SearchDeskFactory
{
  /**
   * A keresőpanelt összeállító művelet
   *
   * A hívó környezet létrehoz egy panelt, amelybe a keresőpanel kerül,
   * majd ezt a panelt átadja a keresőpanelt összeállító metódusnak.
   * A metódus létrehozza a model-t, majd feltölti a megfelelő ikonokkal,
   * azokhoz tartozó kontextusfüggő segítségekkel és leírásokkal,
   * majd létrehozza a keresőpanelt a kapott panelen.
   * Ezt követően létrehozza a vezérlő komponenst.
   *
   * @return          a "SearchDesk" panel típusban
   *
   */
  static public SearchDesk create( JPanel holderpanel
                                 , String objectname
                                 , SearchResultType resultviewer
                                 , App app
                                 , JDBC database 
                                 , DBOModel dbomodel
                                 , Properties params
                                 )
   throws Exception
  {
     // A null database or dbomodel is resolved inside the model's constructor. That constructor
     // throws an Exception when the object's DBO model has no unique ID or unique NAME field, and
     // the exception reaches the caller before any icon is loaded.
     SearchDeskModel model = new SearchDeskModel( objectname 
                                                , app
                                                , database 
                                                , dbomodel 
                                                , params 
                                                );
     /* -------------------------------------------------------------- */
     /*                keresőpanel figyelmeztető ikonjai               */
     /* -------------------------------------------------------------- */
     final String dir="telvilia/medias/images/gui/SearchDesk/";
     // Each icon path is dir joined with a file name. For example, dir+"allorders_green.gif" gives
     // "telvilia/medias/images/gui/SearchDesk/allorders_green.gif". The variable is reassigned
     // before every loadImageIcon call, and the second argument of that call is the icon's
     // description text.
     String filename="";
     /* ----- összes keresési sorrend, vagy csak a gyors, szerint rendezett ----- */
     AppAssistant ass = app.getAssistant();
     // Two-state toggles such as AllOrders register four icon states, "on", "off", "disabled" and
     // "rollover", but tooltips only for "on" and "off". Every tooltip and accessibility text goes
     // through translateIt, while the icon descriptions are passed without translation.
     filename=dir+"allorders_green.gif"   ; model.putIcon("AllOrders" , "on"      , ass.loadImageIcon(filename,"csak gyors keresési sorrendek"    ));
     model.putToolTip("AllOrders" , "on"  , ass.translateIt("jelenleg minden keresési sorrend választható" ));
     filename=dir+"allorders_red.gif"     ; model.putIcon("AllOrders" , "off"     , ass.loadImageIcon(filename,"minden keresési sorrend"          ));
     model.putToolTip("AllOrders" , "off" , ass.translateIt("jelenleg csak a gyors keresési sorrendek választhatóak" ));
     filename=dir+"allorders_disabled.gif"; model.putIcon("AllOrders" , "disabled", ass.loadImageIcon(filename,"gyors/mindegyik keresési sorrend"  ));
     filename=dir+"allorders_rollover.gif"; model.putIcon("AllOrders" , "rollover", ass.loadImageIcon(filename,"gyors/mindegyik keresési sorrend"  ));
     // putAccessibility takes the control's accessible name first and its longer description
     // second, and both are translated.
     model.putAccessibility( "AllOrders"
                           , ass.translateIt("gyors sorrendek/minden sorrend jelölőnégyzet")
                           , ass.translateIt("alapállapotban csak a gyors keresési sorrendek választhatóak,| benyomott állapotban minden keresési sorrend választható")
                           );
     /* ----- billenytűnyomás utáni keresés ----- */
     filename=dir+"searchonkeypress_green.gif"    ; model.putIcon("SearchOnKeyPress" , "on"      , ass.loadImageIcon(filename,"begépelésre rákeres engedélyezve" ));
     // SearchOnKeyPress follows the same four-icon, two-tooltip pattern as AllOrders. The "on"
     // state means every key press starts a new search.
     model.putToolTip("SearchOnKeyPress" , "on"   , ass.translateIt("jelenleg begépelésre rákeresés engedélyezve" ));
     filename=dir+"searchonkeypress_red.gif"      ; model.putIcon("SearchOnKeyPress" , "off"     , ass.loadImageIcon(filename,"begépelésre rákeres tiltva"       ));
     model.putToolTip("SearchOnKeyPress" , "off"  , ass.translateIt("jelenleg begépelésre rákeresés tiltva"       ));
     filename=dir+"searchonkeypress_disabled.gif" ; model.putIcon("SearchOnKeyPress" , "disabled", ass.loadImageIcon(filename,"begépelésre rákeres engedélyezés/tiltás"));
     filename=dir+"searchonkeypress_rollover.gif" ; model.putIcon("SearchOnKeyPress" , "rollover", ass.loadImageIcon(filename,"begépelésre rákeres engedélyezés/tiltás"));
     model.putAccessibility( "SearchOnKeyPress"
                           , ass.translateIt("begépelésre rákeres jelölőnégyzet")
                           , ass.translateIt("alapállapotban a keresés indítása a megfelelő gombbal történik,| benyomott állapotban minden billentyű lenyomásra új keresést indít")
                           );
     /* ----- szűkítő feltétel? ----- */
     filename=dir+"fastencondition_green.gif"   ; model.putIcon("FastenCondition" , "on"      , ass.loadImageIcon(filename,"szűkítő feltétel engedélyezve" ));
     // FastenCondition uses the same pattern. "on" means a narrowing condition is in force, and
     // "off" means there is none.
     model.putToolTip("FastenCondition" , "on"  , ass.translateIt("jelenleg szűkítő feltétel engedélyezve"   ));
     filename=dir+"fastencondition_red.gif"     ; model.putIcon("FastenCondition" , "off"     , ass.loadImageIcon(filename,"szűkítő feltétel tiltva"         ));
     model.putToolTip("FastenCondition" , "off" , ass.translateIt("jelenleg szűkítő feltétel tiltva"      ));
     filename=dir+"fastencondition_disabled.gif"; model.putIcon("FastenCondition" , "disabled", ass.loadImageIcon(filename,"szűkítő feltétel engedélyezés/tiltás" ));
     filename=dir+"fastencondition_rollover.gif"; model.putIcon("FastenCondition" , "rollover", ass.loadImageIcon(filename,"szűkítő feltétel engedélyezés/tiltás" ));
     model.putAccessibility( "FastenCondition"
                           , ass.translateIt("szűkítő feltétel jelölőnégyzet")
                           , ass.translateIt("alapállapotban szűkítő feltétel nincs,| benyomott állapotban szűkítő feltétel van érvényben")
                           );
     /* ----- emelkedő/csökkenő sorrend? ----- */
     filename=dir+"ascenddescend_red_z.gif"      ; model.putIcon("AscendDescend" , "on"             , ass.loadImageIcon(filename,"emelkedő sorrend"   ));
     // AscendDescend is the only control with six icon states. "disabledselected" and
     // "rolloverselected" let the disabled and rollover pictures differ between pressed and
     // unpressed. The _a images serve the unpressed state, with ascending order, and the _z images
     // serve the pressed state, with descending order. So "on" loads ascenddescend_red_z.gif, and
     // its tooltip reports descending order.
     model.putToolTip("AscendDescend" , "on"     , ass.translateIt("jelenleg csökkenő sorrend"    ));
     filename=dir+"ascenddescend_red_a.gif"     ; model.putIcon("AscendDescend" , "off"           , ass.loadImageIcon(filename,"csökkenő sorrend"  ));
     model.putToolTip("AscendDescend" , "off"    , ass.translateIt("jelenleg emelkedő sorrend"   ));
     filename=dir+"ascenddescend_disabled_a.gif" ; model.putIcon("AscendDescend" , "disabled"      , ass.loadImageIcon(filename,"emelkedő/csökkenő sorrend" ));
     filename=dir+"ascenddescend_rollover_a.gif" ; model.putIcon("AscendDescend" , "rollover"      , ass.loadImageIcon(filename,"emelkedő/csökkenő sorrend" ));
     filename=dir+"ascenddescend_disabled_z.gif" ; model.putIcon("AscendDescend" , "disabledselected" , ass.loadImageIcon(filename,"emelkedő/csökkenő sorrend" ));
     filename=dir+"ascenddescend_rollover_z.gif" ; model.putIcon("AscendDescend" , "rolloverselected" , ass.loadImageIcon(filename,"emelkedő/csökkenő sorrend" ));
     model.putAccessibility( "AscendDescend"
                           , ass.translateIt("emelkedő/csökkenő sorrend")
                           , ass.translateIt("alapállapotban növekvő sorrendbe rendezi a keresés eredményét,| benyomott állapotban csökkenő sorrendbe rendezi a keresés eredményét")
                           );
     /* ----- szinkronizálás? ----- */
     filename=dir+"sync_red.gif"     ; model.putIcon("Sync" , "on"          , ass.loadImageIcon(filename,"teljes szinkron"  ));
     // Sync has a third state, "half", with its own icon and tooltip next to "on" and "off". Its
     // state keys are therefore on, off, half, disabled and rollover.
     model.putToolTip("Sync" , "on"  , ass.translateIt("jelenleg teljes szinkronizáció"       ));
     filename=dir+"sync_green.gif"   ; model.putIcon("Sync" , "off"         , ass.loadImageIcon(filename,"nincs szinkron"   ));
     model.putToolTip("Sync" , "off" , ass.translateIt("jelenleg nincs szinkron"              ));
     filename=dir+"sync_blue.gif"    ; model.putIcon("Sync" , "half"        , ass.loadImageIcon(filename,"fél szinkron"     ));
     model.putToolTip("Sync" , "half", ass.translateIt("jelenleg fél szinkron"                ));
     filename=dir+"sync_disabled.gif"; model.putIcon("Sync" , "disabled"    , ass.loadImageIcon(filename,"szinkron váltó"   ));
     filename=dir+"sync_rollover.gif"; model.putIcon("Sync" , "rollover"    , ass.loadImageIcon(filename,"szinkron váltó"   ));
     model.putAccessibility( "Sync"
                           , ass.translateIt("szinkronizáció nyomógomb")
                           , ass.translateIt("alapállapotban nincs szinkronizáció,| benyomott állapotban a munkaterület és a kereső tartalmát szinkronizálja")
                           );
     /* ----- alaphelyzet ----- */
     filename=dir+"setdefault.gif"         ; model.putIcon("SetDefault" , ""        , ass.loadImageIcon(filename,"alaphelyzet" ));
     // Plain push buttons such as SetDefault register their normal icon and tooltip under an empty
     // state key. They add only "disabled" and "rollover" icons, with no on/off pair.
     model.putToolTip("SetDefault" , ""      , ass.translateIt("alaphelyzetet beállít"   ));
     filename=dir+"setdefault_disabled.gif"; model.putIcon("SetDefault" , "disabled", ass.loadImageIcon(filename,"alaphelyzet" ));
     filename=dir+"setdefault_rollover.gif"; model.putIcon("SetDefault" , "rollover", ass.loadImageIcon(filename,"alaphelyzet" ));
     model.putAccessibility( "SetDefault"
                           , ass.translateIt("alaphelyzet nyomógomb")
                           , ass.translateIt("a keresőpanelt alaphelyzetbe állító nyomógomb")
                           );
     /* ----- keresés indítása ----- */
     filename=dir+"startsearch.gif"         ; model.putIcon("StartSearch" , ""        , ass.loadImageIcon(filename,"indít"  ));
     // StartSearch uses the same three-icon push-button layout as SetDefault.
     model.putToolTip("StartSearch", ""      , ass.translateIt("keresést indít"    ));
     filename=dir+"startsearch_disabled.gif"; model.putIcon("StartSearch" , "disabled", ass.loadImageIcon(filename,"indít"  ));
     filename=dir+"startsearch_rollover.gif"; model.putIcon("StartSearch" , "rollover", ass.loadImageIcon(filename,"indít"  ));
     model.putAccessibility( "StartSearch"
                           , ass.translateIt("keresést indító nyomógomb")
                           , ass.translateIt("a keresést indító gomb")
                           );
     /* ----- keresés leállítása ----- */
     filename=dir+"stopsearch.gif"         ; model.putIcon("StopSearch" , ""        , ass.loadImageIcon(filename,"leállít" ));
     // StopSearch mirrors StartSearch, with the same three icon states and a single tooltip.
     model.putToolTip("StopSearch" , ""      , ass.translateIt("keresést leállít"    ));
     filename=dir+"stopsearch_disabled.gif"; model.putIcon("StopSearch" , "disabled", ass.loadImageIcon(filename,"leállít" ));
     filename=dir+"stopsearch_rollover.gif"; model.putIcon("StopSearch" , "rollover", ass.loadImageIcon(filename,"leállít" ));
     model.putAccessibility( "StopSearch"
                           , ass.translateIt("keresést leállító nyomógomb")
                           , ass.translateIt("a keresést leállító gomb")
                           );
     /* ----- rendezések lehetséges választéka ----- */
     model.putToolTip( "OrderChoice"
                     , ""
                     , ass.translateIt("választható keresési sorrendek")
                     );
     // OrderChoice is a drop-down list, so it gets a tooltip under an empty state key and
     // accessibility texts, but no icons.
     model.putAccessibility( "OrderChoice"
                           , ass.translateIt("keresési sorrend legördülő lista")
                           , ass.translateIt("a keresési sorrend beállítását lehetővé tévő legördülő lista")
                           );
     /* ----- keresések lehetséges választéka ----- */
     model.putToolTip( "SearchTypeChoice"
                     , ""
                     , ass.translateIt("választható keresési szempontok")
                     );
     // SearchTypeChoice is handled like OrderChoice: a tooltip and accessibility texts, and no
     // icons.
     model.putAccessibility( "SearchTypeChoice"
                           , ass.translateIt("keresés típusa legördülő lista")
                           , ass.translateIt("a keresés típusának beállítását lehetővé tévő legördülő lista")
                           );
     /* ----- lapozás előre ----- */
     filename=dir+"nextpage.gif"; model.putIcon("NextPage" , ""        , ass.loadImageIcon(filename,"lapoz előre" ));
     // NextPage and PrevPage are paging push buttons that follow the SetDefault pattern.
     model.putToolTip("NextPage", ""      , ass.translateIt("lapozás előre"   ));
     filename=dir+"nextpage_disabled.gif"; model.putIcon("NextPage" , "disabled", ass.loadImageIcon(filename,"lapoz előre" ));
     filename=dir+"nextpage_rollover.gif"; model.putIcon("NextPage" , "rollover", ass.loadImageIcon(filename,"lapoz előre" ));
     model.putAccessibility( "NextPage"
                           , ass.translateIt("lapozás előre nyomógomb")
                           , ass.translateIt("lapozás előre gomb")
                           );
     /* ----- lapozás hátra ----- */
     filename=dir+"prevpage.gif"; model.putIcon("PrevPage" , ""        , ass.loadImageIcon(filename,"lapoz hátra" ));
     // PrevPage registers its normal icon and tooltip under the empty state key, like NextPage.
     model.putToolTip("PrevPage", ""      , ass.translateIt("lapozás hátra"   ));
     filename=dir+"prevpage_disabled.gif"; model.putIcon("PrevPage" , "disabled", ass.loadImageIcon(filename,"lapoz hátra" ));
     filename=dir+"prevpage.gif"; model.putIcon("PrevPage" , "rollover", ass.loadImageIcon(filename,"lapoz hátra" ));
     model.putAccessibility( "PrevPage"
                           , ass.translateIt("lapozás hátra nyomógomb")
                           , ass.translateIt("lapozás hátra gomb")
                           );
     /* ---------------------------------------------------------------------- */
     /*                keresőpanel összeállítása és beillesztés                */
     /* ---------------------------------------------------------------------- */
     SearchDesk view = new SearchDesk( holderpanel
                                     , model
                                     );
     /* ---------------------------------------------------------------------- */
     /*                          vezérlő elindítása                            */
     /* ---------------------------------------------------------------------- */
     new SearchDeskControl( model, view, resultviewer );
     // The SearchDeskControl created above is not stored in any variable here. The caller receives
     // only the view, which has already been placed in holderpanel.
     return view;
  }
}
