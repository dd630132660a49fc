package de.jaltabex.test;

import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.frame.FrameSearchFlag;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XDesktop;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

/**
 * Bootstraps an office instance and opens a new, empty Writer document.
 */
public class OOoBootstrapTest {
	public static void main( String[] args ) throws Exception {

		// Bootstrap.bootstrap() starts or connects to an office process and throws if none can be
		// reached.
		XMultiComponentFactory local_mcf = (XMultiComponentFactory) UnoRuntime.queryInterface(
			 XMultiComponentFactory.class, Bootstrap.bootstrap().getServiceManager());

		XPropertySet xPropertySet = (XPropertySet) UnoRuntime.queryInterface(
			 XPropertySet.class, local_mcf);
		// The component context comes from the service manager's DefaultContext property, because
		// the desktop must be created within a context.
		Object defaultContext = xPropertySet.getPropertyValue("DefaultContext");
		XComponentContext xComponentContext = (XComponentContext) UnoRuntime
			 .queryInterface(XComponentContext.class, defaultContext);

		Object desktop = local_mcf.createInstanceWithContext("com.sun.star.frame.Desktop", xComponentContext);
		XDesktop xDesktop = (XDesktop) UnoRuntime.queryInterface(XDesktop.class, desktop);
		/*
		 * This is the same as:
		 *   XComponentLoader(xDesktop)
		 */
		XComponentLoader componentLoader = (XComponentLoader) UnoRuntime.queryInterface(XComponentLoader.class, xDesktop);
		// "_blank" with the search flag CREATE makes the desktop open the document
		// in a new frame. The empty property array loads it with default settings.
		componentLoader.loadComponentFromURL("private:factory/swriter", "_blank", FrameSearchFlag.CREATE, new PropertyValue[0]);
	}
}
