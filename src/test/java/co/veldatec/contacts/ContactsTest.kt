/*
 * Robolectric tests of the contacts library, run against a connected peer app and a fake device
 * address book. They cover saving and validating profiles, bulk edits, the tag and circle
 * catalogues, two-way peer sync and revision-based merging. Every test except the merge test
 * starts with connectPeer. Edits that touch a field already written are separated by later(), so
 * each new revision sorts after the previous one.
 */
package co.veldatec.contacts

import co.veldatec.qalarm.app
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    /** Revisions carry the time; a later edit of the same field needs a later millisecond. */
    private fun later() = ShadowSystemClock.advanceBy(Duration.ofSeconds(1))

    /**
     * Converts a JSON array to a list of strings through the library's own helper, so assertions
     * compare plain lists.
     */
    private fun strings(array: JSONArray?) = ContactCircles.strings(array)

    @Test
    fun profilesSaveValidateAndListPeople() {
        connectPeer()
        // A valid save covering every field kind; the later steps edit this same profile.
        assertTrue(ContactProfileRules.save(app(), 7, JSONObject("""{"kind":"person","gender":"female","relationships":["friend"],
            "city":"Durban","location":{"id":"41","town":"Durban"},"metYear":2015,"tags":["Work","Gym"]}""")))
        // An unknown gender, an unknown relationship or the year 1800 each rejects the whole save.
        listOf("""{"gender":"robot"}""", """{"relationships":["enemy"]}""", """{"metYear":1800}""")
            .forEach { assertFalse(it, ContactProfileRules.save(app(), 7, JSONObject(it))) }
        // Contact id 0 is refused even with an empty profile.
        assertFalse(ContactProfileRules.save(app(), 0, JSONObject()))
        later()
        // Work was removed in this edit, Gym kept its stored spelling.
        assertTrue(ContactProfileRules.save(app(), 7, JSONObject("""{"tags":["gym","Travel"],"initialTags":["Work","Gym"]}""")))
        assertEquals(listOf("Gym", "Travel"), strings(ContactBook.profile(app(), 7).optJSONArray("tags")))
        later()
        // The bulk edit sets kind and adds VIP on both contacts; a bulk edit of city fails.
        assertTrue(ContactProfileRules.bulkSave(app(), listOf(7, 8), JSONObject("""{"kind":"business","addTags":["VIP"]}""")))
        assertFalse(ContactProfileRules.bulkSave(app(), listOf(7), JSONObject("""{"city":"Nowhere"}""")))
        val ann = ContactBook.profile(app(), 7)
        // Location survives the edits, but gender is absent once the kind is business.
        assertEquals(listOf("business", "41", false), listOf(ann.getString("kind"), ann.getJSONObject("location").getString("id"), ann.has("gender")))
        assertEquals(listOf("Gym", "Travel", "VIP"), strings(ann.optJSONArray("tags")))

        val people = ContactBook.people(app())
        // Both of Ann's device numbers are grouped under one person entry, in address-book order.
        assertEquals(listOf("+27820000007", "+27830000007"), strings(people.getJSONObject(0).getJSONArray("numbers")))
        assertEquals("Bob", people.getJSONObject(1).getString("name"))
        // Looking up a number resolves to its contact, and the identity carries the number that
        // was queried.
        assertEquals(ContactBook.Identity(7, "Ann", "+27830000007"), ContactBook.contact(app(), "+27830000007"))
        assertEquals(setOf("7", "8"), ContactBook.profiles(app()).keys().asSequence().toSet())
        // MODE is a key that edit accepts besides contact ids; the negative id "-3" is refused.
        assertTrue(ContactBook.edit(app(), ContactBook.MODE, JSONObject().put("name", "driving")))
        assertEquals("driving", ContactBook.mode(app()).getString("name"))
        assertFalse(ContactBook.edit(app(), "-3", JSONObject().put("name", "x")))
    }

    @Test
    fun tagsAndCirclesCatalogueAndPromote() {
        connectPeer()
        ContactProfileRules.save(app(), 7, JSONObject("""{"tags":["Choir"]}"""))
        // Colours must be hex in the form #RRGGBB; "red" is refused, and a stored colour reads
        // back in upper case.
        assertTrue(ContactTags.setMeta(app(), "Choir", "#a1b2c3", true))
        assertFalse(ContactTags.setMeta(app(), "Choir", "red", true))
        // Removing Work leaves four catalog tags, listed in name order.
        assertTrue(ContactTags.remove(app(), "Work"))
        val catalog = ContactTags.catalog(app())
        assertEquals(listOf("Business", "Choir", "Family", "Friends"), (0 until catalog.length()).map { catalog.getJSONObject(it).getString("name") })
        assertEquals("#A1B2C3", catalog.getJSONObject(1).getString("color"))
        later()
        // Re-adding Work after the clock moves brings it back, giving five entries.
        ContactTags.addNames(app(), listOf("Work"))
        assertEquals(5, ContactTags.catalog(app()).length())

        // Circle names are trimmed, and runs of inner spaces collapse to one.
        assertEquals("My Team", ContactCircles.change(app(), "create", "  My   Team ").getString("name"))
        // Promoting matches the tag regardless of case and reports one profile carrying it;
        // afterwards the profile matches the circle in any case.
        assertEquals(1, ContactCircles.change(app(), "promote", "choir").getInt("count"))
        assertTrue(ContactCircles.matches(ContactBook.profile(app(), 7), listOf("CHOIR")))
        // Circles are sorted ignoring case. The promoted circle keeps the lowercase name it was
        // promoted under, and the Choir tag remains.
        assertEquals("""{"circles":["Business","Career","choir","Community","Faith","My Team","Social"],"tags":["Choir"]}""",
            ContactCircles.directory(app()).toString())
        later()
        // Clearing a profile's circles against its initial set removes the key rather than storing
        // an empty array.
        ContactProfileRules.save(app(), 7, JSONObject("""{"circles":[],"initialCircles":["choir"]}"""))
        assertFalse(ContactBook.profile(app(), 7).has("circles"))
    }

    @Test
    fun peerSyncExchangesBothWays() {
        connectPeer()
        // The peer hides calls from its Family group, so it keeps that tag when an edit drops it.
        peer().getSharedPreferences("qphone_call_locks", 0).edit()
            .putString("rules", """[{"who":{"kind":"group","value":"Family"},"hideLog":true}]""").commit()
        // The peer edits contacts 7 and 8 before the app syncs; the sync pulls in 8's kind.
        ContactBook.editAll(peer(), JSONObject("""{"7":{"tags":["Family"]},"8":{"kind":"business"}}"""))
        ContactBook.sync(app())
        assertEquals("business", ContactBook.profile(app(), 8).getString("kind"))
        later()
        // An app edit is pushed to the peer, where Family stays after Gym because of the peer's
        // rule.
        assertTrue(ContactBook.edit(app(), "7", JSONObject("""{"tags":["Gym"]}""")))
        assertEquals(listOf("Gym", "Family"), strings(ContactBook.profile(peer(), 7).optJSONArray("tags")))
        // Another app holding the peer's authority, without the peer's signature, is never exchanged with.
        shadowOf(app().packageManager).removePackage("com.ussdguard")
        // The new holder of the authority is signed "0b", which differs from the app's "0a".
        installPeer("com.other", "0b")
        ContactBook.editAll(peer(), JSONObject("""{"8":{"kind":"person"}}"""))
        later()
        // Neither direction exchanges now: the peer still has Gym and Family, and the app keeps
        // business for contact 8.
        assertTrue(ContactBook.edit(app(), "7", JSONObject("""{"tags":["Run"]}""")))
        assertEquals(listOf("Gym", "Family"), strings(ContactBook.profile(peer(), 7).optJSONArray("tags")))
        assertEquals("business", ContactBook.profile(app(), 8).getString("kind"))
    }

    @Test
    fun mergeKeepsTheNewerRevisionAndLegacyOnlyFillsGaps() {
        // Builds a patch for contact 5 holding only the name field, with the given revision.
        fun cell(rev: String, value: String) = JSONObject("""{"5":{"name":{"rev":"$rev","value":"$value"}}}""")
        // A legacy value fills an empty field, but a second legacy value does not replace it.
        assertTrue(ContactBook.merge(app(), cell("legacy", "Old")))
        assertFalse(ContactBook.merge(app(), cell("legacy", "Older")))
        // A numbered revision replaces legacy values and older numbers; legacy never overwrites a
        // numbered value, and merge returns true only when it stores something.
        assertTrue(ContactBook.merge(app(), cell("002", "B")))
        assertFalse(ContactBook.merge(app(), cell("001", "A")))
        assertFalse(ContactBook.merge(app(), cell("legacy", "Old")))
        assertTrue(ContactBook.merge(app(), cell("003", "C")))
        assertEquals("C", ContactBook.profile(app(), 5).getString("name"))
    }
}
