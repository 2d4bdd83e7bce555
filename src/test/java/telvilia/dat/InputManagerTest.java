package telvilia.dat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.awt.Component;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;

import org.junit.Test;

import telvilia.ext.client.App;
import telvilia.ext.client.AppAssistant;
import telvilia.gui.ButtonPanelOCwithNonVisibleComp;
import telvilia.gui.SearchPanel;
import telvilia.gui.StatusLine;
import telvilia.sql.DerbyTestBase;

public class InputManagerTest extends DerbyTestBase
{
    /** An application whose only answer is an assistant that fails the test on any error shown. */
    private static App app()
    {
        final AppAssistant[] assistant = new AppAssistant[1];
        App app = (App)Proxy.newProxyInstance(App.class.getClassLoader(), new Class[] {App.class}, new InvocationHandler()
        {
            private StatusLine status;

            public Object invoke(Object proxy, Method method, Object[] args)
            {
                String name = method.getName();
                if (name.equals("getAssistant")) return assistant[0];
                if (name.equals("getStatusLine")) return status == null ? status = new StatusLine(assistant[0]) : status;
                Class type = method.getReturnType();
                if (type == boolean.class) return Boolean.FALSE;
                if (type == int.class) return Integer.valueOf(0);
                return null;
            }
        });
        assistant[0] = new AppAssistant(app)
        {
            public String translateFor(String code, String lingual) { return code; }
            public String translateIt(String code) { return code; }
            public Object requestService(Object source, String service, String command, Vector arguments) { return null; }
            public void changeLocaleTo(Locale locale) {}
            public void normalAppError(Component comp, String toptitle, String message, Exception ex, int messageid)
            {
                throw new AssertionError(message, ex);
            }
            public void errorWindow(Component comp, String toptitle, String error, Throwable t)
            {
                throw new AssertionError(error, t);
            }
        };
        return app;
    }

    private InputManager partnerForm() throws Exception
    {
        sql("INSERT INTO Partner (Name, City) VALUES ('Kovács Bt', 'Pécs')");
        Properties params = new Properties();
        params.setProperty("Category", "Glxy");
        return new InputManager(new JPanel(), "Partner", app(), Jdbc, null, params);
    }

    @Test
    public void recordIsLoadedIntoTheInputFields() throws Exception
    {
        partnerCatalog();
        InputManager im = partnerForm();
        assertTrue(im.loadDataFromRecord(Integer.valueOf(1), "Kovács Bt", 0, false, null));
        assertEquals("Kovács Bt", im.getInputField("Partner.Name").getTheText());
        assertEquals("Pécs", im.getInputField("Partner.City").getTheText());
    }

    @Test
    public void nameTakenByAnotherRecordIsReported() throws Exception
    {
        partnerCatalog();
        sql("UPDATE GlxyTCV SET HasUniqInfo = 'Y', UniqInfo = '<PROPERTY key=''When'' value=''allways''/>' WHERE FieldName = 'Name'");
        InputManager im = partnerForm();
        im.getInputField("Partner.Name").setTheText("Kovács Bt");
        assertEquals("Name: 'Kovács Bt' exists already", im.checkAll(1, null));
        assertEquals("", im.checkAll(3, Integer.valueOf(1)));
        // the same check in a thread of its own
        im.AutoDupCheckThread.start(1, null, true);
        assertEquals("Name: 'Kovács Bt' exists already", im.AutoDupCheckThread.getLastResult());
        im.getInputField("Partner.Name").setTheText("Szabó Kft");
        assertEquals("", im.checkAll(1, null));
    }

    @Test
    public void fillAndCheckStillWorkAfterTheAutoThreadsWereStopped() throws Exception
    {
        partnerCatalog();
        sql("UPDATE GlxyTCV SET HasUniqInfo = 'Y', UniqInfo = '<PROPERTY key=''When'' value=''allways''/>' WHERE FieldName = 'Name'",
            "UPDATE GlxyTCV SET HasRuleInfo = 'Y', RuleInfo = '<PROPERTY key=''Filler'' value=''telvilia.dat.FillWithValue''/><PROPERTY key=''Value'' value=''Pécs''/>' WHERE FieldName = 'City'");
        InputManager im = partnerForm();
        // what stopAction leaves behind when it stops the running threads before a save
        im.AutoFillThread.shutDown();
        im.AutoDupCheckThread.shutDown();
        im.getInputField("Partner.Name").setTheText("Kovács Bt");
        assertTrue(im.fillAll(1, null));
        assertEquals("Pécs", im.getInputField("Partner.City").getTheText());
        assertEquals("Name: 'Kovács Bt' exists already", im.checkAll(1, null));
    }

    @Test
    public void newRecordOfTheDataLayerIsSavedAndSearchedFor() throws Exception
    {
        partnerCatalog();
        final CountDownLatch searched = new CountDownLatch(1);
        LayerManager layers = new LayerManager(new SearchPanel(), new Runnable()
        {
            public void run()
            {
                searched.countDown();
            }
        }, new ButtonPanelOCwithNonVisibleComp());
        Properties params = new Properties();
        params.setProperty("Category", "Glxy");
        params.setProperty("ReadOnly", "false");
        DataPanel data = new DataPanel("Partner", app(), Jdbc, null, params, new SchemaManager(params, null, layers));
        layers.setDataPanel(data);
        data.getInputManager().getInputField("Partner.Name").setTheText("Szabó Kft");
        data.getInputManager().getInputField("Partner.City").setTheText("Győr");

        layers.startNew(null, null);
        assertTrue("no search after the new record", searched.await(20, TimeUnit.SECONDS));
        assertEquals(Integer.valueOf(1), layers.Search.LastID);
        assertEquals("Szabó Kft", layers.Search.LastUniqName);
        assertEquals("Győr", Jdbc.executeSQL("SELECT City FROM Partner WHERE RID = 1").getRowAt(0).getCellValueAt(0));
    }
}
