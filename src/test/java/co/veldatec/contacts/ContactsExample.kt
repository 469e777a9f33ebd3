package co.veldatec.contacts

import co.veldatec.qalarm.app
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The contacts library in one run: save a profile with tags and a circle, read it back, and sync
 * with the peer app. Run with `mvn -B -q test -Dtest=ContactsExample`.
 */
@RunWith(RobolectricTestRunner::class)
class ContactsExample {
    @Test
    fun run() {
        connectPeer()
        ContactBook.editAll(peer(), JSONObject().put("8", JSONObject().put("kind", "business").put("tags", JSONArray().put("Plumber"))))
        println("peer keys before sync: " + ContactBook.snapshot(peer()).keys().asSequence().toList())

        val saved = ContactProfileRules.save(app(), 7, JSONObject("""{"kind":"person","relationships":["friend"],
            "tags":["Gym","Family"],"circles":["Faith"]}"""))
        println("saved: $saved")
        println("profile 7: " + ContactBook.profile(app(), 7))
        println("people: " + ContactBook.people(app()))
        println("tags: " + ContactTags.catalog(app()))
        println("circles: " + ContactCircles.directory(app()))
        println("peer's profile 7: " + ContactBook.profile(peer(), 7))
        println("profile 8 from the peer: " + ContactBook.profile(app(), 8))
    }
}
