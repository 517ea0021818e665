/*
 * Robolectric unit tests for small library pieces: a bounded object pool, a factory of Lazy values
 * chosen by thread-safety mode, JSON encoding through FormatCodec and the registry adapters, and
 * the shortcut helper that clears labels.
 */
package app.update

import android.content.Intent
import android.content.pm.ShortcutInfo
import app.util.pool.SimplePool
import app.vpn.ShortcutHelper
import com.google.firebase.encoders.EncodingException
import com.google.firebase.encoders.json.JsonDataEncoderBuilder
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LibraryPiecesTest {
    @Test
    fun simplePoolKeepsTheLastReleasedUpToItsCapacity() {
        // With capacity 2, releasing a, b and c keeps a and b and drops c. acquire then returns
        // the most recently kept item first, b, then a, then null.
        val pool = SimplePool<String>(2)
        assertNull(pool.acquire())
        listOf("a", "b", "c").forEach(pool::release)
        assertEquals("b", pool.acquire())
        assertEquals("a", pool.acquire())
        assertNull(pool.acquire())
        assertTrue(pool.isInPool("x"))
        assertThrows(IllegalStateException::class.java) { pool.isInPool("x") }
        assertTrue(pool.isInPool("y"))
        assertFalse(pool.isInPool("z"))
        // A capacity of zero is refused when the pool is built.
        assertThrows(IllegalArgumentException::class.java) { SimplePool<String>(0) }
    }

    @Test
    fun modeFactoryRunsTheInitializerOnceInTheModesKind() {
        // The expected class names follow the order of LazyThreadSafetyMode.values():
        // SYNCHRONIZED, PUBLICATION, NONE.
        val kinds = listOf("SynchronizedLazyImpl", "SafePublicationLazyImpl", "UnsafeLazyImpl")
        LazyThreadSafetyMode.values().forEachIndexed { i, mode ->
            var runs = 0
            val lazy = ModeFactory.create(mode) { ++runs }
            assertEquals(kinds[i], lazy.javaClass.simpleName)
            // The first read runs the initializer, which raises runs from 0 to 1 and yields 1. The
            // second read returns the cached 1 without running it again.
            assertEquals(1, lazy.value)
            assertEquals(1, lazy.value)
            assertEquals(1, runs)
        }
    }

    @Test
    fun formatCodecEncodesTheFormatAndTheAdaptersRefuse() {
        val json = JsonDataEncoderBuilder().registerEncoder(FormatInfo::class.java, FormatCodec.INSTANCE).build()
        // FormatCodec writes its single field under the name format, and that field's descriptor
        // carries FieldTag 1.
        assertEquals("""{"format":"mp4"}""", json.encode(FormatInfo("mp4")))
        assertEquals(1, FormatCodec.FORMAT.getProperty(FieldTag::class.java)!!.tag)
        for (adapter in listOf(RegistryAdapterA.INSTANCE, RegistryAdapterB.INSTANCE, RegistryAdapterC.INSTANCE,
                RegistryAdapterD.INSTANCE, RegistryAdapterE.INSTANCE)) {
            // Each adapter, registered for the same type, throws EncodingException instead of
            // writing any field.
            val encoder = JsonDataEncoderBuilder().registerEncoder(FormatInfo::class.java, adapter).build()
            assertThrows(EncodingException::class.java) { encoder.encode(FormatInfo("mp4")) }
        }
    }

    @Test
    fun shortcutHelperClearsLabelsThatThePlatformRefusesAsNull() {
        val builder = ShortcutInfo.Builder(RuntimeEnvironment.getApplication(), "toggle").setShortLabel("Toggle").setIntent(Intent(Intent.ACTION_MAIN))
        // Both labels are cleared through the helper, and the built info then reports each of them
        // as null.
        ShortcutHelper.clearLongLabel(builder)
        ShortcutHelper.clearDisabledMessage(builder)
        val info = builder.build()
        assertNull(info.longLabel)
        assertNull(info.disabledMessage)
    }
}
