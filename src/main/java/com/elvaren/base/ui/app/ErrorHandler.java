package com.elvaren.base.ui.app;

import android.app.Application;

/**
 * Built in the Application constructor, before the base context is attached, so the constructor
 * only keeps the reference and touches no Context.
 */
public class ErrorHandler {

	private Application m_App;

	public ErrorHandler(Application app) {
		m_App = app;
	}
}
