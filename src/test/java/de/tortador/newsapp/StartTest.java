package de.tortador.newsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cz.galrirex.denik.ViewFlipper;

import de.elvedex.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashGivesWayToMainScreenFilledFromServer() throws Exception {
		MainActivity a = App.start();
		assertEquals(2, ((ViewFlipper) a.findViewById(R.id.root_viewflipper)).getDisplayedChild());
		assertEquals(0, App.screen(a));
		System.out.println(App.texts(a.findViewById(R.id.mainarticlepanel), R.id.tablecell_title));
		System.out.println(App.texts(a.findViewById(R.id.mainarticlepanel), R.id.header_textview));
	}
}
