package com.jaltaren.dordatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.jaltaren.dordatix.model.Notificacion;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	@ClassRule
	public static ServerRule server = new ServerRule();

	@Test
	public void unreadAndAllTabsPageMarkAndAnnulAFine() throws Exception {
		NotificationScreen_ screen = open(Steps.MAIL, Steps.PASS);
		assertEquals("Notificaciones para 1234 BCD", screen.getTitle().toString());
		assertEquals(ids(101, 102, 103, 104, 106, 107, 108, 109, 110, 111), ids());
		pull(false);
		Start.until(() -> ids().size() == 11 && ids().get(10) == 112, 10000);
		pull(true);
		Start.until(() -> ids().size() == 10, 10000);

		// the fine: its price, then "Anular" charges it and reloads the list, where it shows as annulled
		row(0).findViewById(R.id.button1).performClick();
		Start.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000);
		assertEquals("El importe de la anulación es de:\n\n6.00 Euros", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Start.until(() -> "Denuncia anulada correctamente".equals(ShadowToast.getTextOfLatestToast()) && ids().size() == 10
				&& item(0).getIdTipoNotificacion() == 4, 10000);
		assertEquals(ids(101, 102, 103, 104, 106, 107, 108, 109, 110, 111), ids());

		// pressing an unread one marks it read on the server: it leaves the tab, and stays away on reload
		press(2);
		assertEquals(ids(101, 102, 104, 106, 107, 108, 109, 110, 111), ids());
		pull(true);
		Start.until(() -> ids().equals(ids(101, 102, 104, 106, 107, 108, 109, 110, 111, 112)), 10000);

		// "Todas": a press toggles read / unread
		tab("Todas");
		Start.until(() -> ids().equals(ids(101, 102, 103, 104, 105, 106, 107, 108, 109, 110)), 10000);
		assertTrue(item(2).getLeido() && item(4).getLeido() && !item(5).getLeido());
		press(4);
		press(5);
		assertTrue(!item(4).getLeido() && item(5).getLeido());
		tab("No leídas");
		Start.until(() -> ids().equals(ids(101, 102, 104, 105, 107, 108, 109, 110, 111, 112)), 10000);

		// the balance was charged 6.00
		screen.finish();
		Start.step();
		Start.until(() -> ((TextView) Start.top().findViewById(R.id.textViewSaldo)).getText().toString().equals("6.50"), 10000);
	}

	@Test
	public void aFineTheBalanceCannotPayShowsTheServersMessage() throws Exception {
		// luis (3.00 of balance) has accepted the terms elsewhere; his fine costs 8.00
		Steps.post("asignar-terminos", "id_term=2", Steps.post("login-usuario", "mail=luis@example.com&pass=luis123&tipo=1&token=", null));
		open("luis@example.com", "luis123");
		assertEquals(ids(131, 132), ids());
		row(0).findViewById(R.id.button1).performClick();
		Start.until(() -> "Saldo insuficiente para anular la denuncia (8.00 €).".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	private static NotificationScreen_ open(String mail, String pass) throws Exception {
		Steps.loggedIn(mail, pass).findViewById(R.id.buttonPerfil).performClick();
		Start.until(() -> Start.top() instanceof ProfileScreen_, 10000);
		Start.top().findViewById(R.id.buttonNot).performClick();
		Start.until(() -> Start.top() instanceof NotificationScreen_ && !ids().isEmpty(), 10000);
		return (NotificationScreen_) Start.top();
	}

	private static ListView list() {
		return ((NotificationScreen_) Start.top()).listView.getRefreshableView();
	}

	private static Notificacion item(int i) {
		return (Notificacion) ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter().getItem(i);
	}

	private static List<Integer> ids() {
		List<Integer> l = new ArrayList<Integer>();
		if (list().getAdapter() != null)
			for (int i = 0; i < ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter().getCount(); i++) l.add(item(i).getId());
		return l;
	}

	private static List<Integer> ids(Integer... ids) {
		return Arrays.asList(ids);
	}

	/** The row on screen of the i-th notification (below the list's pull header). */
	private static android.view.View row(int i) throws Exception {
		Start.step();
		return list().getChildAt(i + 1 - list().getFirstVisiblePosition());
	}

	/** Presses the i-th notification and lets its mark reach the server, as a user's pause would. */
	private static void press(int i) throws Exception {
		list().performItemClick(row(i), i + 1, i + 1);
		long t = System.currentTimeMillis() + 1000;
		Start.until(() -> System.currentTimeMillis() > t, 5000);
	}

	/** A press on a tab (the host's TabHost keeps no tab views: it is told the tab as a press would). */
	private static void tab(String label) throws Exception {
		TabHost tabs = ((NotificationScreen_) Start.top()).tabs;
		for (int i = 0; i < 2; i++)
			if (shadowOf(shadowOf(tabs).getSpecByTag(String.valueOf(i + 1))).getIndicatorLabel().equals(label)) tabs.setCurrentTab(i);
		Start.step();
	}

	/** The user's pull on the list: down reloads, up asks for the next page. */
	@SuppressWarnings("unchecked")
	private static void pull(boolean down) throws Exception {
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		f.setAccessible(true);
		PullToRefreshBase.OnRefreshListener2<ListView> l = (PullToRefreshBase.OnRefreshListener2<ListView>) f.get(((NotificationScreen_) Start.top()).listView);
		if (down) l.onPullDownToRefresh(((NotificationScreen_) Start.top()).listView);
		else l.onPullUpToRefresh(((NotificationScreen_) Start.top()).listView);
		Start.step();
	}

}
