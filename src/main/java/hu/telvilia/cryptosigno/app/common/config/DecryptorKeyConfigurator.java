/*
 * Manages the settings for the decryption key: whether the key comes from a PKCS#12 keystore file
 * or a PKCS#11 device, how its alias is picked, how many failed logins are allowed, and JAAS
 * debugging. The configurator declares the ordered entries with their defaults. When defaults are
 * built it copies a demo key and certificate into its folder. It validates a configuration and
 * tries it on a fresh A2ApiModel, and the two apply methods pass the derived properties to a
 * model. The nested CSP panel turns each entry into a widget, adds the PKCS#11 device data from a
 * special field, and keeps dependent fields enabled or editable to match the alias checkboxes and
 * the PSE type.
 */
package hu.telvilia.cryptosigno.app.common.config;

import hu.telvilia.cryptosigno.api.ApiException;
import hu.telvilia.cryptosigno.api.ApiModelException;
import hu.telvilia.cryptosigno.api.Util;
import hu.telvilia.cryptosigno.api.a2.A2ApiModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import telvilia.ext.NormalAppAlertException;
import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.ext.client.SwingHelper;
import telvilia.gui.InputComboField;
import telvilia.gui.InputField;
import telvilia.gui.InputFileNameField;
import telvilia.gui.InputLogicalField;
import telvilia.gui.InputTextField;
import telvilia.util.UTIL_;

public class DecryptorKeyConfigurator extends AbstractConfigurator {

	/**
	 * Shared by the instance methods and passed to ModelConfigurator.CheckPseTypeInProperties
	 * during validation.
	 */
	static protected Log LOGGER = LogFactory.getLog("hu.telvilia.cryptosigno.app.common.config.DecryptorKeyConfigurator");
	

	
    /**
     * Receives the file-access check and creates the A2ApiModel used for the trial run in
     * checkConfig.
     */
    protected ModelConfigurator modelConfigurator;
    


	/**
	 * Uses the config/decryptorkey subfolder, the config.cfg file and no signer.
	 */
	public DecryptorKeyConfigurator(App app, ModelConfigurator modelconfigurator)

    	 {	this(app, "config/decryptorkey", "config.cfg", modelconfigurator);
	 	} 



	public DecryptorKeyConfigurator(
									App 				app
								,   String 			subdir
								,   String 			filename
								,   ModelConfigurator modelconfigurator
								)
									throws NullPointerException
		{
		// A null signer is passed on explicitly, so the cast selects the signer overload rather
		// than an ambiguous call.
		this(app, subdir, filename, (ConfigSigner) null, modelconfigurator );
	    }
		
        


	/**
	 * app, filename and modelconfigurator must be non-null or a NullPointerException is thrown
	 * before any field is set; subdir is stored without a check.
	 */
	public DecryptorKeyConfigurator(
									App 			app
								,   String 			subdir
								,   String 			filename
								,   ConfigSigner 	configsigner
								,   ModelConfigurator modelconfigurator
								)
									throws NullPointerException

			{ this( configsigner);
			  if ( app == null) 				{ throw new NullPointerException( "null app"); }                            
              if ( filename == null) 			{ throw new NullPointerException( "null filename"); }                            
              if (  modelconfigurator == null) 	{ throw new NullPointerException( "null modelconfigurator"); }                            
		      
              Assistant 	= app.getAssistant();
  		      SubDir 		= subdir;
			  FileName		= filename;
			  modelConfigurator		= modelconfigurator;
			  
			  // Two separate CSP instances are built, one for SettingsPanel and one for
			  // ModalSettingsPanel, so the two never share widgets; as Swing components they are
			  // created on the event dispatch thread.
			  Runnable r = 
				new Runnable()
					{ 	public void run()
							{ SettingsPanel 		= DecryptorKeyConfigurator.this.createSettingsPanel();  
							  ModalSettingsPanel	= DecryptorKeyConfigurator.this.createSettingsPanel();
								}
							}
				;
				
			  SwingHelper.RunOnEventDispatchThread( r);    		    		
              } 



	/**
	 * Only hands the signer to the superclass and sets no fields; the public constructor calls it
	 * first and then fills Assistant, SubDir, FileName and modelConfigurator itself.
	 */
	protected DecryptorKeyConfigurator(ConfigSigner configsigner)
		{ super( configsigner);
	    }

		  

	


	public ModelConfigurator getModelConfigurator()
		{ return modelConfigurator;
			}
		

	

    /**
     * Builds a fresh Vector on every call, in the order the panel shows the entries. Each entry
     * has a key, a translated explanation, a default value (null means no default) and a label.
     * CSP.createInputField picks a widget by matching these exact key strings, so renaming a key
     * here also changes its widget.
     */
    public Vector getConfigEntries()
    	{

		Vector 				v = new Vector();
        ConfigEntry 		configentry;
        
        
        App 				app 			= getAssistant().getApp();
        String            	appnamestring 	= new StringBuffer().append( app.getAppShortName()).append( " ").append( app.getAppVersion()).toString();



        // The default "3" must match one of the ids 1 to 5 that CSP offers in its combo box for
        // this key.
        configentry = new ConfigEntry( "MAX_UNSUCCESSFUL_AUTH_ATTEMPTS", 
        							   Assistant.translateIt( "sikertelen bejelentkezési kísérletek maximális száma, 1-5"),
        							   "3");
        							   
        configentry.setLabelText( Assistant.translateIt( "Max. sikertelen bejelentkezés:"));
		v.addElement( configentry);
		    
	   

        configentry = new ConfigEntry( "SHOW_RETAIN_IAA_CHECKBOX", 
        							   Assistant.translateIt( "bejelentkezés fenntartása jelölőnégyzet megjelenésének engedélyezése/tiltása"),
        							   "true");
        							   
        configentry.setLabelText( Assistant.translateIt( "Jelölőnégyzet megjelenítése:"));
		v.addElement( configentry);
		    
        

        configentry = new ConfigEntry( "INIT_RETAIN_IAA_CHECKBOX", 
        							   Assistant.translateIt( "bejelentkezés fenntartása jelölőnégyzet kezdeti állapota"),
        							   "true");
        							   
        configentry.setLabelText( Assistant.translateIt( "Jelölőnégyzet állapota:"));
		v.addElement( configentry);
		    
        
        configentry = new ConfigEntry( "SHOW_OPTIONAL_PKCS12_INPUT_LINE", 
        							   Assistant.translateIt( "PKCS12 kulcstároló esetén az opcionális, kulcsot védő jelszó mező megjelenésének engedélyezése/tiltása"),
        							   "true");
        							   
        configentry.setLabelText( Assistant.translateIt( "Opcionális mezők megjelenítése:"));
		v.addElement( configentry);
		    



        // The default PKCS12 matches an id in CSP's PSE_TYPE combo. Any value other than PKCS11
        // (case-insensitive) is treated as non-PKCS#11 by checkConfig and the apply methods.
        configentry = new ConfigEntry( "PSE_TYPE", 
        							   Assistant.translateIt( "személyes biztonsági környezet típusa, PKCS12 vagy PKCS11"),
        							   "PKCS12");
        							   
        configentry.setLabelText( Assistant.translateIt( "PSE típusa:"));
		v.addElement( configentry);
		    

      
      
 // ================================= kulcsok beallitasa:

        configentry = new ConfigEntry( "CHOOSE_ALIAS_FROM_KEYSTORE", 
        							   Assistant.translateIt( "kulcs kiválaszthatósága engedélyezése/tiltása"),
        							   "true");
        							   
        configentry.setLabelText( Assistant.translateIt( "Kulcs választhatósága:"));
		v.addElement( configentry);
		    
       
        
        configentry = new ConfigEntry( "USE_FIRST_ALIAS_OF_KEYSTORE", 
        							   Assistant.translateIt( "automatikusan az első kulcs használata"), 
        							   "false");
        							   
        configentry.setLabelText( Assistant.translateIt( "Első kulcs használata:"));
		v.addElement( configentry);
		    
        


        // No custom widget is made for this key, so CSP falls back to the superclass field.
        // event_1 and event_2 cast that field to InputTextField.
        configentry = new ConfigEntry( "KEYSTORE_ALIAS", 
        							   Assistant.translateIt( "kulcs címkéje"), 
        							   null);
        							   
        configentry.setLabelText( Assistant.translateIt( "Kulcs címkéje:"));
		v.addElement( configentry);
		    





// ================================= PKCS#11 beallitasok:
// csak PSE_TYPE = PKCS11 eseten hasznaljuk


        configentry = new ConfigEntry( "TELVILIA_PKCS11_PROVIDER_NAME", 
        							   Assistant.translateIt( "PKCS#11 kriptográfiai szolgáltató megnevezése"), 
        							   null);
        							   
        configentry.setLabelText( Assistant.translateIt( "PKCS#11 szolgáltató:"));
		v.addElement( configentry);
		    

        // The value is never typed in: CSP.getKeysAndValues sets it to the absolute path of
        // pkcs11_config.cfg, or to an empty string for PKCS12.
        configentry = new ConfigEntry( "PKCS11_CONFIG_FILE", 
        							   Assistant.translateIt( "PKCS#11 konfigurációt tartalmazó fájl"), 
        							   null);
        							   
        configentry.setLabelText( Assistant.translateIt( "PKCS#11 konfiguráció:"));        

        // Hidden because the path is derived, although event_3 still toggles its enabled state.
        configentry.isVisible( false);
		v.addElement( configentry);
		    


		// The key is literally "name". Its widget is the ConfigPkcs11Field, which also supplies
		// the slot and library values; those have no entries of their own here.
		configentry = new ConfigEntry
        						( "name" 
        						, Assistant.translateIt( "PKCS#11 eszköz neve")
        						, null	
        						);
        						
        configentry.setLabelText( Assistant.translateIt( "PKCS#11 eszköz:"));
		v.addElement( configentry);
		    




        configentry = new ConfigEntry( "PKCS11_PROTECTED_AUTHENTICATION_PATH", 

        							   Assistant.translateIt( "a PKCS#11 eszköz rendelkezik-e saját, védett authentikációs lehetőséggel"), 
        							   "false");
        							   
        configentry.setLabelText( Assistant.translateIt( "PKCS#11 saját auth.:"));
		v.addElement( configentry);
		    




        // Left without a default here; furtherDefaultConfig fills it when it copies the demo PFX
        // file.
        configentry = new ConfigEntry( "PKCS12_KEYSTORE_URL", 
	        						   Assistant.translateIt( "PKCS#12 használata esetén a kulcsot tároló PFX fájl"), 
	        						   null);
        							   
        configentry.setLabelText( Assistant.translateIt( "PKCS#12 kulcstároló fájl:"));
		v.addElement( configentry);
		    
       
        
        configentry = new ConfigEntry( "PKCS12_PROVIDER_NAME", 
	        						   Assistant.translateIt( "PKCS#12 kriptográfiai szolgáltató megnevezése"), 
	        						   null);
        							   
        configentry.setLabelText( Assistant.translateIt( "PKCS#12 szolgáltató:"));
		v.addElement( configentry);
		    

        configentry = new ConfigEntry( "DEBUG_JAAS", 
	        						   Assistant.translateIt( "JAAS debug üzenetek kiírásának engedélyezése/tiltása"), 
	        						   "false");
        							   
        configentry.setLabelText( Assistant.translateIt( "JAAS debug:"));
		v.addElement( configentry);
		
		return v;                          		
        }
        
      

	
    /**
     * Copies DemoUser.PFX and then DemoUser.cer from classpath resources into the configurator's
     * folder. Each file is copied only if it does not already exist, so files already present are
     * left untouched. Only a fresh PFX copy changes the properties: its path becomes
     * PKCS12_KEYSTORE_URL. If the PFX step fails, the resulting alert stops the method before the
     * cer step runs.
     */
    public void furtherDefaultConfig( Properties properties)
        throws NormalAppAlertException
        {

// a demo PFX es cer fajlok kimasolasa az eroforrasokbol, ha meg nem leteznek

		final byte 			settings[]	= new byte[ 65536];
        String           	folder 		= getAbsoluteFolderName();

// ------------------------------------------------------------------

        File    			file		= new File( folder, "DemoUser.PFX");
        
        try 
        	{ if ( !file.exists())
              	{
			      String 				resourcename 	= "resources/common/config/model/DemoUser.PFX";
	      		  // Loaded through this class's class loader, so the resource path is relative to
	      		  // the classpath root, not to this package.
	      		  InputStream			is				= this.getClass().getClassLoader().getResourceAsStream( resourcename);
	      		  try
	      		  { Util.EnsureDirectoryCreation( file);

				  // The nested finally blocks close the file stream and the resource stream even
				  // when reading or writing throws part way.
				  FileOutputStream		fos 			= new FileOutputStream( file);
				  try
				  {
				  BufferedOutputStream	bos		 		= new BufferedOutputStream( fos);
				  
				  int					bytesread;
	              // read returns -1 only at end of stream; a short read, for example 1000 bytes,
	              // writes just those 1000 bytes.
	              while( ( bytesread = is.read( settings)) != -1 ) 
		              { bos.write( settings, 0, bytesread);
			            }   
			        
  			      // Flushed and closed before the log line, so the file is complete once it is
  			      // reported as created.
  			      bos.flush();  
				  bos.close(); 

				  LOGGER.info( new StringBuffer( "File created: ")
				  				.append( file)
				  				.toString()
				  				);

// windowsos path korrekcio				  				
				  String  filename = file.getPath();
				  // Windows path correction: for example, C:\cfg\decryptorkey\DemoUser.PFX becomes
				  // C:/cfg/decryptorkey/DemoUser.PFX.
				  filename = Util.Replace( filename, File.separator, "/");
                  // Set only when the PFX was just created; if the file already existed, whatever
                  // PKCS12_KEYSTORE_URL held before is kept.
                  properties.setProperty( "PKCS12_KEYSTORE_URL",  filename);
				    }
				  finally
				    { fos.close();
				      }
				    }
				  finally
				    { if ( is != null) { is.close(); }
				      }
	              }
			  }
        	
        catch( Throwable t)
			{ 
			  // Catching Throwable turns any failure of the copy, including I/O or runtime errors,
			  // into a logged error with its cause plus a translated user alert. The file name
			  // fills the {0} placeholder.
			  Object[] args 	= new Object[ 1];
			  args[0]			= file.getName();    
				                        	
		      String			message = getAssistant().translateIt( "A(z) {0} fájl létrehozása nem sikerült.", args);
		      LOGGER.error( new StringBuffer( "Unable to create file: ")
		      				.append( file)
		      				.toString()
		      				, t
		      				);
		      
		      throw new NormalAppAlertException( message);
			  }

// ------------------------------------------------------------------


        folder 		= getAbsoluteFolderName();
        // The certificate goes through the same copy-if-missing steps as the PFX but sets no
        // property.
        file		= new File( folder, "DemoUser.cer");
        
        try 
        	{ if ( !file.exists())
              	{
			      String 				resourcename 	= "resources/common/config/model/DemoUser.cer";
	      		  InputStream			is				= this.getClass().getClassLoader().getResourceAsStream( resourcename);
	      		  try
	      		  { Util.EnsureDirectoryCreation( file);

				  FileOutputStream		fos 			= new FileOutputStream( file);
				  try
				  {
				  BufferedOutputStream	bos		 		= new BufferedOutputStream( fos);
				  
				  int					bytesread;
	              while( ( bytesread = is.read( settings)) != -1 ) 
		              { bos.write( settings, 0, bytesread);
			            }   
			        
  			      bos.flush();  
				  bos.close(); 

				  LOGGER.info( new StringBuffer( "File created: ")
				  				.append( file)
				  				.toString()
				  				);
				    }
				  finally
				    { fos.close();
				      }
				    }
				  finally
				    { if ( is != null) { is.close(); }
				      }
	              }
			  }
        	
        catch( Throwable t)
			{ 
			  Object[] args 	= new Object[ 1];
			  args[0]			= file.getName();    
				                        	
		      String			message = getAssistant().translateIt( "A(z) {0} fájl létrehozása nem sikerült.", args);
		      LOGGER.error( new StringBuffer( "Unable to create file: ")
		      				.append( file)
		      				.toString()
		      				, t
		      				);
		      
		      throw new NormalAppAlertException( message);
			  }


        }



	
	
// --------------------------------------------------------------


    public ConfigSettingsPanel createSettingsPanel()
        { return new DecryptorKeyConfigurator.CSP(this, Assistant.translateIt( "Visszafejtő kulcs paraméterek"));
        }
        

	

	/**
	 * A fixed identifier, independent of the subdir and filename passed to the constructor.
	 */
	public String getConfiguratorName()
		{  return "DecryptorKeyConfigurator";
	    }
        

	

    
// --------------------------------------------------------------


    public boolean checkFileAccessible()
	    {	 return modelConfigurator.checkFileAccessible(); 
	        }





    /**
     * Order matters here. First the PKCS#11 config file is written and a missing
     * SHOW_OPTIONAL_PKCS12_INPUT_LINE is defaulted to true. Next, missing and malformed values are
     * collected and thrown as a single alert. Only a configuration that passes these checks is
     * tried on a new model, and only when file access is allowed.
     */
    public void checkConfig() throws NormalAppAlertException
    	{ StringBuffer 	empty 								= new StringBuffer();
		  StringBuffer 	bad 								= new StringBuffer();
		  
		  // Written before validation so that the file matches the current properties when
		  // ModelConfigurator reads or checks it.
		  createPkcs11ConfigFile();
		  
// SHOW_OPTIONAL_PKCS12_INPUT_LINE beallitas: ha nem letezik, letrehozzuk es beallitjuk
		  String		optionalinputlineshower = getProperty( "SHOW_OPTIONAL_PKCS12_INPUT_LINE");
		  if ( optionalinputlineshower == null)
		  	{ setProperty( "SHOW_OPTIONAL_PKCS12_INPUT_LINE", "true");
		  		}

		  		
		  // Appends to the empty and bad buffers according to the PSE type; whether files may be
		  // accessed is passed on as a flag.
		  ModelConfigurator.CheckPseTypeInProperties
		  						( getKeysAndValues()
		  						, empty
		  						, bad
		  						, Assistant
		  						, checkFileAccessible()
		  						, LOGGER
		  						);
		  						
// PKCS11
		  	
	      if ( "PKCS11".equalsIgnoreCase( getProperty( "PSE_TYPE")))
		      {
			    // slot and library have no config entries; they reach the properties through
			    // CSP.getKeysAndValues, which reads them from the PKCS#11 device field.
			    if ( UTIL_.Empty( getProperty( "name")))                                                              
	              { Assistant.addError( empty, "PKCS#11 eszköz neve");
		            }

			    if ( UTIL_.Empty( getProperty( "slot")))
	              { Assistant.addError( empty, "PKCS#11 slot");
		            }

			    if ( UTIL_.Empty( getProperty( "library")))
	              { Assistant.addError( empty, "PKCS#11 könyvtár");
		            }
		        }
		  
// adat megadas hianyossag es hibas megadas eseten hibauzenetet adunk vissza

		  StringBuffer 		sb = new StringBuffer();

		  // With one missing field and nothing bad, the message is the heading, CRLF, the
		  // collected entry, then two CRLFs. The extra CRLFs separate the missing-data section
		  // from a following bad-data section.
		  if ( !UTIL_.Empty( empty))
              { sb.append( Assistant.translateIt( "A következő adatok megadása kötelező:")); 
          		sb.append( 	UTIL_.CRLF);
              	sb.append( empty); 
                }
                
          if ( !UTIL_.Empty( sb)) 
              {	sb.append(	UTIL_.CRLF); 
                sb.append( 	UTIL_.CRLF); 
                } 

		  if ( !UTIL_.Empty( bad))
              { sb.append( Assistant.translateIt( "A következő adatok megadása hibás:")); 
          		sb.append( 	UTIL_.CRLF);
              	sb.append( bad); 
                }

          // Thrown before the trial run, so an incomplete configuration never reaches model
          // creation.
          if ( !UTIL_.Empty( sb)) 
            { throw new NormalAppAlertException( sb.toString());
	            } 
		  
// a beallitasok probakeppen alkalmazva egy uj modellre

	      if ( checkFileAccessible())
			  {
  		    	  try
              			{                                  	
				  		  // A freshly created model is used, so the trial only tests the settings;
				  		  // the failure text that follows carries the translated heading plus the
				  		  // full stack trace of the ApiException.
				  		  A2ApiModel model = getModelConfigurator().createA2ApiModel();
              			  applyDecryptorKeyDataIn( model);
				          }

        		  catch( ApiException e)
          			  	{ sb.setLength(0);
          			  	  sb.append( Assistant.translateIt( "Visszafejtő kulcs paraméterek alkalmazása nem sikerült."));
          			  	  sb.append( UTIL_.CRLF);
          				  sb.append( UTIL_.GetStackTrace( e));
					   				
				  		  throw new NormalAppAlertException( sb.toString());
			  		   	  }
	       		 }
		  }		  


		  
	/**
	 * Does nothing unless PSE_TYPE equals PKCS11, compared case-insensitively, so "pkcs11" also
	 * counts. The file name is the same one that CSP.getKeysAndValues stores in
	 * PKCS11_CONFIG_FILE.
	 */
	public void createPkcs11ConfigFile()
		{ if ( !"PKCS11".equalsIgnoreCase( getProperty( "PSE_TYPE"))) { return; }

	      File pkcs11configfile = new File( getAbsoluteFolderName(), "pkcs11_config.cfg");
	        
          // Reads the configurator's own Props, not panel values. The checkFileAccessible result
          // is passed on as the flag that decides whether writing is allowed.
          ModelConfigurator.CreatePkcs11ConfigFile( pkcs11configfile, Props, checkFileAccessible());		      
 		  }






	/**
	 * Uses the stored key/value properties. It refreshes the PKCS#11 config file, converts the
	 * properties into the model's form with this class's class loader, and installs them as the
	 * model's decryptor key data. An ApiException passes through unchanged; any other Throwable is
	 * wrapped in ApiModelException, so callers see only these two kinds.
	 */
	public void applyDecryptorKeyDataIn( A2ApiModel model)
		throws ApiModelException, ApiException
        { try { Properties   props = getKeysAndValues();  
		  
	       	    createPkcs11ConfigFile();
	        	Properties modprops = 
		        		ModelConfigurator.CreatePropertiesForA2ApiModel( props, getClass().getClassLoader());
	        	
	        	model.setDecryptorKeyData( modprops);
	            }

          catch( ApiException t) 			{ throw t; }                            
          catch( Throwable t) 				{ throw new ApiModelException( t); }                            
          }

         



	
	/**
	 * A static variant for callers without a configurator instance: the caller supplies the
	 * properties, the PKCS#11 config file and the write flag. It uses the model's class loader
	 * instead of this class's. The config file is touched only when PSE_TYPE is PKCS11,
	 * case-insensitively.
	 */
	public static void ApplyDecryptorKeyDataIn( A2ApiModel model, Properties props, File pkcs11configfile, boolean writefile)
		throws ApiModelException, ApiException
        { try { if ( "PKCS11".equalsIgnoreCase( props.getProperty( "PSE_TYPE"))) 
        	              { ModelConfigurator.CreatePkcs11ConfigFile( pkcs11configfile, props, writefile);
			       	        }

	        	Properties modprops = 
	        	        ModelConfigurator.CreatePropertiesForA2ApiModel(  props, model.getClass().getClassLoader());
	        	
	        	model.setDecryptorKeyData( modprops);
	            }

          catch( ApiException t) 			{ throw t; }                            
          catch( Throwable t) 				{ throw new ApiModelException( t); }                            
          }

        

// -------------------------------------------------------------
        
	public static class CSP extends ConfigSettingsPanel
	    {           

	
// specialis panelok:
		protected ConfigPkcs11Field		configPkcs11Field;

        
        

        /**
         * Passes the owning configurator and title on to ConfigSettingsPanel.
         */
        public CSP( AbstractConfigurator 	configurator
                  ,	String 					paneltitle
                  )
                  	throws NullPointerException
	                { super( configurator, paneltitle);
		        	}            

	


		/**
		 * Returns a widget for each known key and falls back to the superclass for the rest, for
		 * example KEYSTORE_ALIAS. Widget types matter: initGUI2, event_1, event_2 and event_3 cast
		 * the results by key, so a type changed here must also be changed there.
		 */
		protected InputField createInputField( ConfigEntry configentry)
			{ AppAssistant 					ass 		= getAssistant();       
				int							textwidth 	= Configurator.getSettingsPanelTextWidth();
				InputField					inputfield 	= null;



// ================================================================================
// ================================================================================
// ConfigEntry-k alapjan
// ================================================================================
// ================================================================================

				if ( configentry.getKey().equals( "MAX_UNSUCCESSFUL_AUTH_ATTEMPTS"))
				    { InputComboField			inputcombofield = new InputComboField();
                      
                        // The ids and labels are the same numbers, so the combo limits
                        // MAX_UNSUCCESSFUL_AUTH_ATTEMPTS to the 1 to 5 range named in the entry's
                        // explanation.
                        inputcombofield.addItem( "1", "1");
                        inputcombofield.addItem( "2", "2");
                        inputcombofield.addItem( "3", "3");
                        inputcombofield.addItem( "4", "4");
                        inputcombofield.addItem( "5", "5");
	    		      
	    		        inputcombofield.setToolTipText( configentry.getExplanation());
	    		        
	    		        inputfield = inputcombofield;
			        }
			
				
				else if ( configentry.getKey().equals( "SHOW_RETAIN_IAA_CHECKBOX"))
				    { ConfigInputLogicalField 		inputlogicalfield = new ConfigInputLogicalField();
		    		  inputlogicalfield.setToolTipText( configentry.getExplanation());
		    		  inputfield = inputlogicalfield;
			        }
			
				
				else if ( configentry.getKey().equals( "INIT_RETAIN_IAA_CHECKBOX"))
				    { InputComboField 		inputcombofield = new InputComboField();
		    		  // The stored value is the id true or false; only the shown label is
		    		  // translated.
		    		  inputcombofield.addItem( "true", ass.translateIt( "bekapcsolva"));
		    		  inputcombofield.addItem( "false", ass.translateIt( "nincs bekapcsolva"));
		    		  inputcombofield.setToolTipText( configentry.getExplanation());
		    		  inputfield = inputcombofield;
			        }
			
				
				else if ( configentry.getKey().equals( "SHOW_OPTIONAL_PKCS12_INPUT_LINE"))
				    { ConfigInputLogicalField 		inputlogicalfield = new ConfigInputLogicalField();
                      // The widget returned for this key is a combo of true and false ids, not a
                      // checkbox.
                      InputComboField               inputcombofield = new InputComboField();
		    		  inputcombofield.addItem( "true", ass.translateIt( "engedélyezve"));
		    		  inputcombofield.addItem( "false", ass.translateIt( "tiltva"));
		    		  inputcombofield.setToolTipText( configentry.getExplanation());
		    		  inputfield = inputcombofield;
			        }
			
				
				else if ( configentry.getKey().equals( "PSE_TYPE"))
				    { InputComboField			inputcombofield = new InputComboField();
	    		      
	    		      inputcombofield.addItem( "PKCS12", ass.translateIt( "PKCS#12 - kulcstároló fájl"));
	    		      inputcombofield.addItem( "PKCS11", ass.translateIt( "PKCS#11 - smartcard, token"));
	
	    		      inputcombofield.setToolTipText( configentry.getExplanation());
	    		      inputfield = inputcombofield;
			        }
			
				
				else if ( configentry.getKey().equals( "CHOOSE_ALIAS_FROM_KEYSTORE"))
				    { ConfigInputLogicalField 		inputlogicalfield = new ConfigInputLogicalField();
		    		  inputlogicalfield.setToolTipText( configentry.getExplanation());
		    		  inputfield = inputlogicalfield;
			        }

				else if ( configentry.getKey().equals( "USE_FIRST_ALIAS_OF_KEYSTORE"))
				    { ConfigInputLogicalField 		inputlogicalfield = new ConfigInputLogicalField();
		    		  inputlogicalfield.setToolTipText( configentry.getExplanation());
		    		  inputfield = inputlogicalfield;
			        }

				
				else if ( configentry.getKey().equals( "TELVILIA_PKCS11_PROVIDER_NAME"))
				    { InputComboField			inputcombofield = new InputComboField();

	  				  // java.vendor is read inside a try so that a SecurityException from a
	  				  // restricted JVM leaves the "?" placeholder in the label.
	  				  String 					javavendor = "?";
		              try                                	
        				{ javavendor = System.getProperty( "java.vendor");                            
	        			  }
	          	      catch( Exception e)
    	    				{ }
    	    				
    	    		  Object[]					args 		= new Object[ 1];
     				  args[0]						= javavendor;

	    		      // The empty id stands for the JVM vendor's own provider, and "*" for the
	    		      // default, so the stored value is an empty string or an asterisk, never the
	    		      // label text.
	    		      inputcombofield.addItem( "", ass.translateIt( "{0} PKCS#11 kriptográfiai szolgáltató", args));

	    		      inputcombofield.addItem( "*", ass.translateIt( "alapértelmezett"));
	
	    		      inputcombofield.setToolTipText( configentry.getExplanation());
	    		      inputfield = inputcombofield;
			        }





				else if ( configentry.getKey().equals( "name"))
				    {    

					  	ConfigPkcs11Field	pkcs11field;
			        	    
		    			// This is the only place configPkcs11Field is assigned. event_3,
		    			// refreshGUI and getKeysAndValues use it, so they depend on the "name"
		    			// entry being present.
		    			pkcs11field = new ConfigPkcs11Field( this.Configurator);     
                        
		    			configPkcs11Field = pkcs11field;
	    		        
	    		        inputfield = pkcs11field;
			        }
			

				
				else if ( configentry.getKey().equals( "PKCS11_PROTECTED_AUTHENTICATION_PATH"))
				    { ConfigInputLogicalField 		inputlogicalfield = new ConfigInputLogicalField();
		    		  inputlogicalfield.setToolTipText( configentry.getExplanation());
		    		  inputfield = inputlogicalfield;
			        }
			



// a PKCS12 beallitasok

				else if ( configentry.getKey().equals( "PKCS12_KEYSTORE_URL"))
				    { boolean checkfilecaccessible = Configurator.checkFileAccessible();
				    
				      // A file chooser is offered only when file access is allowed; otherwise the
				      // path is typed into a plain text field. Both accept up to 1000 characters.
				      if ( checkfilecaccessible)
						{ InputFileNameField	inputfilenamefield;
	        		    
			    			inputfilenamefield = new InputFileNameField( 1000, textwidth);
		    		        inputfilenamefield.getRealComponentAsJComponent().setToolTipText( configentry.getExplanation());
		    		        inputfield = inputfilenamefield;
					        }
					        
				      else
						{ InputTextField		inputtextfield;
	        		      
			    			inputtextfield = new InputTextField( "", 1000, textwidth);
		    		        inputtextfield.setToolTipText( configentry.getExplanation());
		    		        inputfield = inputtextfield;
					        }
			        }




				else if ( configentry.getKey().equals( "PKCS12_PROVIDER_NAME"))
				    { InputComboField			inputcombofield = new InputComboField();

	  				  String 					javavendor = "?";
		              try                                	
        				{ javavendor = System.getProperty( "java.vendor");                            
	        			  }
	          	      catch( Exception e)
    	    				{ }
    	    				
    	    		  Object[]					args 		= new Object[ 1];
     				  args[0]						= javavendor;

	    		      // Same id scheme as the PKCS#11 provider: an empty string means the vendor's
	    		      // provider and "*" the default.
	    		      inputcombofield.addItem( "", ass.translateIt( "{0} PKCS#12 kriptográfiai szolgáltató", args));

	    		      inputcombofield.addItem( "*", ass.translateIt( "alapértelmezett"));
	
	    		      inputcombofield.setToolTipText( configentry.getExplanation());
	    		      inputfield = inputcombofield;
			        }
			
				
				else if ( configentry.getKey().equals( "DEBUG_JAAS"))
				    { ConfigInputLogicalField 		inputlogicalfield = new ConfigInputLogicalField();
		    		  inputlogicalfield.setToolTipText( configentry.getExplanation());
		    		  inputfield = inputlogicalfield;
			        }



				else 
					{ inputfield = super.createInputField( configentry); }



				// Every widget, including the superclass fallback, gets its entry key as its
				// component name.
				inputfield.setName( configentry.getKey());
				
				
				return inputfield;
				}




		/**
		 * Wires the dependency logic after the widgets exist. The casts assume the types produced
		 * by createInputField for these keys.
		 */
		protected void initGUI2()
			{
				ConfigInputLogicalField 		configinputlogicalfield;
				InputComboField					inputcombofield;
				
							
				configinputlogicalfield 				= (ConfigInputLogicalField) InputFieldsMap.get( "CHOOSE_ALIAS_FROM_KEYSTORE");
			    configinputlogicalfield.addActionListener
		        	( new ActionListener()
		    	    	{ public void actionPerformed( ActionEvent e) 
		        		    	{ event_1();		
	    		        		  }
    	    					}
				    			);
				
				
				configinputlogicalfield 				= (ConfigInputLogicalField) InputFieldsMap.get( "USE_FIRST_ALIAS_OF_KEYSTORE");
			    configinputlogicalfield.addActionListener
		        	( new ActionListener() 
	    		        	{ public void actionPerformed( ActionEvent e) 
        		    	    	{ event_2();		
            	        		  }
    	    					}
    	    				);   



				// An ItemListener fires twice on a combo change, once for the deselected item and
				// once for the selected one. The SELECTED guard makes event_3 run once, for the
				// new choice.
				inputcombofield				= (InputComboField) InputFieldsMap.get( "PSE_TYPE");
			    inputcombofield.addItemListener
		        	( new ItemListener() 
				    	{ public void itemStateChanged( ItemEvent e) 
        				  			{ if ( e.getStateChange() != ItemEvent.SELECTED) { return; }

			    		        		event_3();
	    		        				}
							}
							);

// kezdeti allapot beallitasa a betoltott ertekek szerint

    			event_1(); 
    			// Run once so the enabled and editable states match the loaded values before the
    			// user clicks anything.
    			event_2();
			    event_3(); 

			}	




		/**
		 * Keeps the two alias checkboxes mutually exclusive and controls KEYSTORE_ALIAS. For
		 * example, if CHOOSE_ALIAS_FROM_KEYSTORE is ticked while USE_FIRST_ALIAS_OF_KEYSTORE is
		 * ticked, the latter is cleared and disabled, and the alias text is emptied and locked.
		 * Unticking it re-enables the other box and unlocks the alias, unless the other box is
		 * still ticked.
		 */
		private void event_1()
			{ 			
			  ConfigInputLogicalField	cilf 	= null;
			  boolean 					selected;
				


// CHOOSE_ALIAS_FROM_KEYSTORE eseten a KEYSTORE_ALIAS nem szerkesztheto
			    cilf 					= (ConfigInputLogicalField) InputFieldsMap.get( "CHOOSE_ALIAS_FROM_KEYSTORE");
				selected 				= cilf.isSelected();

				InputTextField			itf		= (InputTextField) InputFieldsMap.get( "KEYSTORE_ALIAS");
				
				if ( selected)	{ itf.setText( "");
								  itf.setEditableState( false);     
								  }
				else			{ itf.setEditableState( true);   
					              }										  
								  
// a ket jelolo kizarja egymast
		        InputLogicalField	ilf = (InputLogicalField) InputFieldsMap.get( "USE_FIRST_ALIAS_OF_KEYSTORE");
				// Disabled rather than hidden, so the user can see why the other option is
				// unavailable.
				ilf.setEnabled( !selected);
				
				if ( selected && ilf.isSelected())	
					{ ilf.setSelected( false); }



// a KEYSTORE_ALIAS szerkeszthetosege a ket jelolo alapjan
				cilf 						= (ConfigInputLogicalField) InputFieldsMap.get( "CHOOSE_ALIAS_FROM_KEYSTORE");
			    ConfigInputLogicalField		chooseiftt		= (ConfigInputLogicalField) InputFieldsMap.get( "USE_FIRST_ALIAS_OF_KEYSTORE");

				// The final alias state depends on both boxes, so it is correct however the
				// previous steps changed them.
				selected 				= cilf.isSelected() || chooseiftt.isSelected();
				
				if ( selected)	{ itf.setText( "");
								  itf.setEditableState( false);     
								  }
				else			{ itf.setEditableState( true);   
					              }										  
			  }	
			



		/**
		 * The mirror of event_1 with the roles of the two checkboxes swapped; the alias field is
		 * locked and emptied when either box is ticked.
		 */
		private void event_2()
			{ 			
			  ConfigInputLogicalField	cilf 	= null;
			  boolean 					selected;
				


// USE_FIRST_ALIAS_OF_KEYSTORE eseten a KEYSTORE_ALIAS nem szerkesztheto
		        cilf				= (ConfigInputLogicalField) InputFieldsMap.get( "USE_FIRST_ALIAS_OF_KEYSTORE");
				selected 			= cilf.isSelected();

				InputTextField		itf		 			= (InputTextField) InputFieldsMap.get( "KEYSTORE_ALIAS");				
				if ( selected)	{ itf.setText( "");
								  itf.setEditableState( false);     
								  }
				else			{ itf.setEditableState( true);   
					              }										  

				InputLogicalField ilf 					= (InputLogicalField) InputFieldsMap.get( "CHOOSE_ALIAS_FROM_KEYSTORE");
				
				// Disabling and clearing CHOOSE_ALIAS_FROM_KEYSTORE here keeps the rule that at
				// most one of the two boxes is ticked.
				ilf.setEnabled( !selected);
				if ( selected && ilf.isSelected())	
					{ ilf.setSelected( false); }



// a KEYSTORE_ALIAS szerkeszthetosege a ket jelolo alapjan
				ConfigInputLogicalField	choosecilf 				= (ConfigInputLogicalField) InputFieldsMap.get( "CHOOSE_ALIAS_FROM_KEYSTORE");
			    ConfigInputLogicalField chooseiftt			= (ConfigInputLogicalField) InputFieldsMap.get( "USE_FIRST_ALIAS_OF_KEYSTORE");

				selected 				= choosecilf.isSelected() || chooseiftt.isSelected();
				
				if ( selected)	{ itf.setText( "");
								  itf.setEditableState( false);     
								  }
				else			{ itf.setEditableState( true);   
					              }										  
			  }	
			




		/**
		 * Enables the PKCS#11 widgets when the selected PSE type is not PKCS12, and the PKCS#12
		 * widgets only when it is.
		 */
		private void event_3()
			{ 			
			  InputField		infi = null;
				


// a PSE tipus szerint engedelyezi a PKCS#11 ill. PKCS#12 mezoket
				InputComboField	icf 							= (InputComboField) InputFieldsMap.get( "PSE_TYPE");
			    String 			id 								= icf.getSelectedID();
			    // A case-sensitive comparison against the combo's own ids, so only the exact id
			    // PKCS12 counts as the keystore-file mode.
			    boolean 		ispkcs12 						= id.equals( "PKCS12");                          		
			    
			    infi 					= (InputField) InputFieldsMap.get( "TELVILIA_PKCS11_PROVIDER_NAME");
			    infi.setEnabled( !ispkcs12);
			    
			    
			    infi 					= (InputField) InputFieldsMap.get( "PKCS11_CONFIG_FILE");
			    infi.setEnabled( !ispkcs12);
			    
			    infi 					= (InputField) InputFieldsMap.get( "PKCS11_PROTECTED_AUTHENTICATION_PATH");
			    infi.setEnabled( !ispkcs12);
			    

			    infi 					= (InputField) InputFieldsMap.get( "PKCS12_KEYSTORE_URL");
			    infi.setEnabled( ispkcs12);
			    
			    
			    infi 					= (InputField) InputFieldsMap.get( "PKCS12_PROVIDER_NAME");
			    infi.setEnabled( ispkcs12);


				// The device field is reached through the kept reference, not through
				// InputFieldsMap.
				configPkcs11Field.setEnabled( !ispkcs12);
				
			  }	
			


			

	/**
	 * Loads the values into the generic widgets through the superclass, then into the PKCS#11
	 * device field. The three event methods run last so the enabled states follow the new values
	 * rather than the old ones.
	 */
	public void refreshGUI( Properties props)
	    { super.refreshGUI( props);

		    configPkcs11Field.refreshGUI( props);
  		    
  		    event_1(); 
  		    event_2();
  		    event_3();
    		
        	}
    

             
 	       
	/**
	 * Starts from the generic widget values, then overwrites slot, name and library with the
	 * device field's data. It sets PKCS11_CONFIG_FILE to the absolute path of pkcs11_config.cfg
	 * for PKCS11, or to an empty string otherwise.
	 */
	public Properties getKeysAndValues()
	    { Properties props = super.getKeysAndValues();
    	  
// a PKCS#11 eszkoz adatai a specialis panelrol
    	  String					slotid			 	= configPkcs11Field.getSlotID();
    	  String					devicename 			= configPkcs11Field.getDeviceName();
    	  String					libraryfilename 		= configPkcs11Field.getDeviceLibraryFilename();

          props.setProperty( "slot", 				slotid);    	  
        
          props.setProperty( "name", 			devicename);

          props.setProperty( "library",			libraryfilename);
        	
	      // The empty default keeps the comparison from seeing a null when PSE_TYPE is absent;
	      // such a configuration is then treated as non-PKCS#11.
	      if ( "PKCS11".equalsIgnoreCase( props.getProperty( "PSE_TYPE", "")))
		      { File pkcs11configfile = new File( Configurator.getAbsoluteFolderName(), "pkcs11_config.cfg");
        
       	        // The same folder and file name that createPkcs11ConfigFile writes to, so the
       	        // stored path points at the generated file.
       	        props.setProperty( "PKCS11_CONFIG_FILE", pkcs11configfile.getAbsolutePath());
        	      }
	      else
		      { props.setProperty( "PKCS11_CONFIG_FILE", "");
		        }      

    	  return props;
		  }    

         } // CSP
	
	} // DecryptorKeyConfigurator
