/*
 * Exercises DirectoryService against an in-memory LDAP server that is loaded from an LDIF file
 * before each test and shut down after it. Searches report through a DirectorySearchHandler, and
 * Results turns the entries into a sorted bracketed list, so expectations do not depend on server
 * order. Two-argument lookups have filled Results by the time they return, while lookups passing
 * true are awaited. Cancel and a closed port cover the failure paths, and a service bound as the
 * manager covers add and modify.
 */
package welrovik.ding.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Enumeration;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import ldapstandin.DirectoryStandIn;
import netscape.ldap.LDAPEntry;

/** DirectoryService lookups, adds and modifies against the LDAP stand-in on 127.0.0.1. */
public class DirectoryTest {
	/**
	 * Bind DN for writes; the last assertion shows that a wrong password makes add return false.
	 */
	private static final String MANAGER = "cn=Directory Manager,o=Sample Org,c=US";
	private InMemoryDirectoryServer server;
	private DirectoryService dir;

	/** Keeps the cn (else the DN) of each entry found, or the failure text. */
	static class Results implements DirectorySearchHandler {
		/**
		 * Both stay null until a callback fires, and await checks both, so either success or
		 * failure ends the wait.
		 */
		String found, failed;
		public synchronized void searchComplete(Enumeration results) {
			TreeSet names = new TreeSet();
			while (results.hasMoreElements()) {
				LDAPEntry e = (LDAPEntry) results.nextElement();
				// Entries without cn fall back to their DN, which is why the ENDS_MOD expectation
				// lists uid=carol,o=Ding Users,c=US. TreeSet sorts the names and drops duplicates.
				names.add(e.getAttribute("cn") != null ? e.getAttribute("cn").getStringValueArray()[0] : e.getDN());
			}
			// TreeSet.toString gives "[a, b]", or "[]" when nothing was found.
			found = names.toString();
			notifyAll();
		}
		public synchronized void searchFailed(String reason) {
			failed = reason;
			notifyAll();
		}
		/**
		 * Waits once for at most millis; if a result has already arrived it returns at once, and
		 * notifyAll from either callback cuts the wait short.
		 */
		synchronized void await(long millis) throws InterruptedException {
			if (found == null && failed == null)
				wait(millis);
		}
	}

	@Before
	public void startDirectory() throws Exception {
		// Port 0 lets the server choose; getListenPort reads it back for DirectoryService.
		server = DirectoryStandIn.start(0, "stubs/ldapstandin/directory.ldif");
		dir = new DirectoryService("127.0.0.1", server.getListenPort(), "");
	}

	@After
	public void stopDirectory() {
		server.shutDown(true);
	}

	/**
	 * Returns the failure text if there is one, else the found list. A null field adds no
	 * criterion, so every entry matches.
	 */
	private String search(String field, String value, int mod) {
		DirectorySearchParams p = new DirectorySearchParams();
		if (field != null)
			p.addCriterion(field, value, mod);
		Results r = new Results();
		dir.lookup(p, r);
		// Read without waiting: this depends on the two-argument lookup having called the handler
		// before it returns.
		return r.failed != null ? r.failed : r.found;
	}

	@Test
	public void eachModifierFindsItsEntries() {
		assertEquals("[Alice Archer]", search("cn", "ice", DirectorySearchParams.CONTAINS_MOD));
		assertEquals("[Bob Baker]", search("cn", "bob baker", DirectorySearchParams.IS_MOD));
		assertEquals("[Alice Archer]", search("mail", "alice", DirectorySearchParams.STARTS_MOD));
		assertEquals("[Alice Archer, uid=carol,o=Ding Users,c=US]", search("mail", "mail.example", DirectorySearchParams.ENDS_MOD));
		assertEquals("[Alice Archer]", search("cn", "Alise", DirectorySearchParams.SIMILAR_MOD));
		assertEquals("[]", search("o", "Nobody", DirectorySearchParams.IS_MOD));
		// With no criterion every LDIF entry comes back; splitting the list on ", " counts 7 of
		// them.
		assertEquals(7, search(null, null, 0).split(", ").length);

		// Two criteria together are ANDed.
		DirectorySearchParams p = new DirectorySearchParams();
		// Both criteria must hold: o starting with Ding and cn ending with Archer leave only
		// Alice.
		p.addCriterion("o", "Ding", DirectorySearchParams.STARTS_MOD);
		p.addCriterion("cn", "Archer", DirectorySearchParams.ENDS_MOD);
		Results r = new Results();
		dir.lookup(p, r);
		assertEquals("[Alice Archer]", r.found);
	}

	@Test(timeout = 30000)
	public void asyncLookupCancelAndServerDown() throws Exception {
		DirectorySearchParams p = new DirectorySearchParams();
		p.addCriterion("cn", "Bob", DirectorySearchParams.STARTS_MOD);
		Results r = new Results();
		// true asks for the answer to be delivered later, hence await.
		dir.lookup(p, r, true);
		r.await(10000);
		assertEquals("[Bob Baker]", r.found);

		// A server that never answers: Stop disconnects, and the handler hears nothing.
		ServerSocket silent = new ServerSocket(0);
		// silent is a bound socket that never speaks. The lookup's connection waits in its backlog
		// until accept, which confirms the connection arrived before cancel.
		DirectoryService slow = new DirectoryService("127.0.0.1", silent.getLocalPort(), "");
		r = new Results();
		slow.lookup(p, r, true);
		silent.accept();
		Thread.sleep(500);
		// After cancel neither callback fires, so await runs its full two seconds and both fields
		// stay null.
		slow.cancel();
		r.await(2000);
		assertEquals(null, r.found);
		assertEquals(null, r.failed);

		// The next search on that service goes ahead, and a server that is down is reported.
		silent.close();
		// With silent closed, the next connect to that port fails; the failure text ends with the
		// LDAP error tag asserted below.
		r = new Results();
		slow.lookup(p, r, true);
		r.await(10000);
		assertTrue(r.failed, r.failed.endsWith("[LDAPError:91]"));
	}

	@Test
	public void addThenModifyByWhoDP() {
		DirectoryService manager = new DirectoryService("127.0.0.1", server.getListenPort(), "",
			MANAGER, "PASSWORD_PLACEHOLDER");
		String whodp = "whodp://127.0.0.1:2400/dora";
		// Adding the same uid under NEW_USER_DN a second time returns false.
		assertTrue(manager.add(DirectoryService.NEW_USER_DN, "dora", "Dora Dunn", "dora@mail.example", whodp));
		assertFalse("already there", manager.add(DirectoryService.NEW_USER_DN, "dora", "Dora Dunn", null, whodp));
		assertEquals("[Dora Dunn]", search("whodp", whodp, DirectorySearchParams.IS_MOD));
		String sam = "whodp://127.0.0.1:2400/sam";
		// A display name containing a comma is stored, and a search by its whodp value finds it
		// intact.
		assertTrue(manager.add(DirectoryService.NEW_USER_DN, "sam", "Sam Smith, Jr.", null, sam));
		assertEquals("[Sam Smith, Jr.]", search("whodp", sam, DirectorySearchParams.IS_MOD));

		// modify locates the entry by its whodp value rather than its DN, and returns false when
		// no entry has that value.
		assertTrue(manager.modify(whodp, "dora2", "Dora Drake", "dd@mail.example"));
		assertEquals("[Dora Drake]", search("mail", "dd@mail.example", DirectorySearchParams.IS_MOD));
		assertFalse("unknown whodp", manager.modify("whodp://127.0.0.1:2400/nobody", null, null, "x@mail.example"));
		assertFalse("wrong password", new DirectoryService("127.0.0.1", server.getListenPort(), "",
			MANAGER, "wrong").add(DirectoryService.NEW_USER_DN, "eve", "Eve Eden", null, null));
	}
}
