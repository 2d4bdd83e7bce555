package telvilia.gui;

/**
 * View that shows search results. SearchDeskFactory.create passes one to SearchDeskControl.
 * setHeader and clearResult take the header text. The format of showResult's result is up to the
 * implementation; SearchResultInTree expects a Vector holding the node data and the node IDs.
 * setSelectedID marks the element carrying the given ID.
 */
public interface SearchResultType
{
  /** 
   * Beállítja a keresési eredmény fejlécét.
   * <p>Paraméterként megkapja az új feliratot 
   *    ( ami többnyire az előző feliratból és a 
   *      keresési feltételekből épül fel 
   *    ). 
   *    Ezen kívül az eredmény-nézet modellje összeállíthatja 
   *    saját magát ennek megfelelően. 
   *
   * @param      headerlabel A keresési eredmény fejléce, 
   *                         ami tartalmazza az előzőt és a keresési feltételt
   *
   * @return     semmi
   *
   */
  public void setHeader( String headerlabel  )
          throws Exception;

 /** 
   * A keresési eredmény megjelenítése.
   * a metódus megkapja a megjelenítendő eredményt, 
   * amelyet valamelyen JPanel-ból vagy Comonent-ből létrehozva 
   * vár - a keresési eredmént megjelenítő nézet aztán eldönti a formátumát. 
   * Egyúttal megkapja az új feliratot ( ami többnyire az előző feliratból 
   * és a keresési feltételekből épül fel ). 
   * Ezen kívül az eredmény-nézet modellje összeállíthatja 
   * saját magát ennek megfelelően. 
   *
   * @param      resultview a keresési eredmény megjelenítése (a formátumot a SearchResulttype objektum dönti el)
   *
   * @param      headerlabel A keresési eredmény fejléce, 
   *                         ami tartalmazza az előzőt és a keresési feltételt
   *
   * @return     semmi
   *
   */
  public void showResult( Object resultview ,String headerlabel )
          throws Exception;

 /** 
   * A keresési eredmény törlése.
   * Minden előző adat törlése - az égadta világon nincs semmi eredmény. 
   *
   * @return     semmi
   *
   */
  public void clearResult(String headerlabel)
   throws Exception;
  
 /** 
   * A keresési eredményben kijelölt elem beállítása a paraméterként kapot azonosító alapján
   *
   * @return     semmi
   *
   */
  public void setSelectedID(Object uniqid)
    throws Exception;
  
}
