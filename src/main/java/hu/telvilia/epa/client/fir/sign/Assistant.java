package hu.telvilia.epa.client.fir.sign;

import hu.telvilia.epa.client.Assistant_;

import telvilia.ext.client.App;

public class Assistant extends Assistant_
{
	public Assistant(App app)
	{
		// Call base class
		super(app);
		// Get the home dir
		String homedir = getPersistentDataFolderName();
		// Publish it via a system property
		System.setProperty("aha.run.dir", homedir);
	}
}
