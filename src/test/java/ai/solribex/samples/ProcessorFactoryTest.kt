/*
 * Checks, under Robolectric, how ProcessorFactory builds its choices and its processor: the style
 * and filter lists, how MakeupAssets flags makeup data as incomplete, which of the app's own LUT
 * filters HostFilters registers with a SolriBexEngine, and how an EffectState maps onto SkinParams
 * and FaceParams. Several tests reach the processor's private engine through SampleHost.field, so
 * they depend on that field name. assetsOf builds throwaway asset packages so the loaders can be
 * fed partial or missing data.
 */
package ai.solribex.samples

import ai.solribex.core.FaceParams
import ai.solribex.core.SkinParams
import ai.solribex.core.SolriBexEngine
import ai.solribex.core.Styles
import android.content.res.AssetManager
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProcessorFactoryTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun `resources list the shipped styles and the bundled and app filters`() {
        val resources = ProcessorFactory.resources(app)
        assertNull(resources.makeupIssue)
        // The first style choice has a null key, meaning no style, followed by each key of
        // Styles.ALL in that map's order.
        assertEquals(listOf(null) + Styles.ALL.keys, resources.styles.map { it.key })
        assertEquals(EffectChoice("dawn", "晨曦", "warm1"), resources.styles[1])
        // Filters also start with the null no-filter entry; the rest appear here in key order.
        assertEquals(listOf(null, "cool1", "natural1", "peach1", "warm1"), resources.filters.map { it.key })
        assertEquals(listOf("原色", "冷调 1", "自然 1", "蜜桃 1", "暖调 1"), resources.filters.map { it.name })
        // Each style's filter is one the SDK bundles.
        val bundled = HostFilters.builtIn(app.assets)
        assertTrue(resources.styles.drop(1).all { it.makeupFilter in bundled })
        // defaults() picks the first real style while makeupIssue is null; once an issue is set,
        // as the copy does, it falls back to no style.
        assertEquals("dawn", resources.defaults().style)
        assertNull(resources.copy(makeupIssue = "妆容资源不完整").defaults().style)
    }

    /** An AssetManager over an asset-only package holding [files]. */
    private fun assetsOf(vararg files: Pair<String, Any>): AssetManager {
        val apk = File.createTempFile("assets", ".apk").apply { deleteOnExit() }
        ZipOutputStream(apk.outputStream()).use { zip ->
            for ((path, content) in files) {
                // Entries go under assets/ because addAssetPath reads the file as a package whose
                // assets live there.
                zip.putNextEntry(ZipEntry("assets/$path"))
                // A ByteArray is written as is; anything else, such as JSON text, is written as
                // its UTF-8 string bytes.
                zip.write(content as? ByteArray ?: content.toString().toByteArray())
            }
        }
        // AssetManager's no-argument constructor and addAssetPath are not public API, so both are
        // reached by reflection.
        return AssetManager::class.java.getDeclaredConstructor().newInstance().also {
            AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(it, apk.path)
        }
    }

    @Test
    fun `makeup data that names an unknown style, or is missing, is incomplete`() {
        // The style gone is unknown, so it is dropped and marks the data incomplete, while dew
        // keeps its name and filter.
        val partial = MakeupAssets.load(assetsOf("makeup/styles.json" to
            """{"styles": [{"key": "gone", "name": "旧妆"}, {"key": "dew", "name": "清露", "filter": "natural1"}]}"""))
        assertFalse(partial.complete)
        assertEquals(setOf("dew"), partial.keys)
        assertEquals(listOf(EffectChoice("dew", "清露", "natural1")), partial.choices)
        // A package with no makeup/styles.json gives no choices and counts as incomplete.
        val missing = MakeupAssets.load(assetsOf("other.txt" to ""))
        assertFalse(missing.complete)
        assertTrue(missing.choices.isEmpty())
        assertTrue(MakeupAssets.load(app.assets).complete)
    }

    @Test
    fun `only the app's own filters that are not bundled are registered`() {
        val lut = app.assets.open("filters/peach1.png").use { it.readBytes() }
        // The same LUT bytes are reused, so only the file names decide the outcome: warm1 also
        // sits under solribex/luts, one name has a space, and one file is not a PNG.
        val assets = assetsOf("solribex/luts/warm1.png" to lut, "filters/warm1.png" to lut,
            "filters/peach2.png" to lut, "filters/not valid.png" to lut, "filters/readme.txt" to "")
        assertEquals(setOf("warm1", "peach2"), HostFilters.ids(assets).toSet())
        val engine = SolriBexEngine(app)
        // warm1 is bundled, so registering it would be refused; it is skipped instead.
        HostFilters.register(assets, engine)
        // register already added peach2, so a second registration is refused.
        assertThrows(IllegalArgumentException::class.java) { engine.registerFilter("peach2", lut) }
        engine.release()
    }

    @Test
    fun `the processor registers the app's filters and reports a style the makeup data lacks`() {
        val processor = ProcessorFactory.create(app)
        val engine = SampleHost.field(processor, "engine") as SolriBexEngine
        val png = app.assets.open("filters/peach1.png").use { it.readBytes() }
        // create already registered the app's peach1, so registering it again fails with exactly
        // this message.
        val error = assertThrows(IllegalArgumentException::class.java) { engine.registerFilter("peach1", png) }
        assertEquals("Filter already registered: peach1", error.message)

        // A style key missing from the makeup data switches the status to the incomplete-resources
        // message; a known key restores the face prompt.
        processor.apply(EffectState.defaults().withStyle("velvet-old"))
        assertEquals("妆容资源不完整，请重新安装完整示例", processor.status())
        processor.apply(EffectState.defaults().withStyle("velvet"))
        assertTrue(processor.status().startsWith("将面部放入画面"))
        processor.release()
    }

    @Test
    fun `a state without visible effects skips the engine`() {
        val processor = ProcessorFactory.create(app)
        val engine = SampleHost.field(processor, "engine") as SolriBexEngine
        // All values zero and no style leave nothing visible, so process hands back the input
        // texture 7 and the engine keeps its face limit of 1.
        processor.apply(EffectState(0f, 0f, 0f, 0f, 0f, 0f, null))
        assertEquals(7, processor.process(7, 16, 16))
        assertEquals(1, engine.getActiveFaceLimit())
        // A single nonzero value, 0.5 in the first position, makes the state visible.
        processor.apply(EffectState(0.5f, 0f, 0f, 0f, 0f, 0f, null))
        assertEquals(7, processor.process(7, 16, 16))
        // The engine ran and took the state's face count.
        assertEquals(2, engine.getActiveFaceLimit())
        processor.release()
    }

    @Test
    fun `every effect key reaches its engine field`() {
        var state = EffectState.defaults()
        // Each parameter gets its position plus one over 100 (0.01, 0.02, ...), so a value sent to
        // the wrong engine field shows up as a mismatch.
        EffectCatalog.parameters.forEachIndexed { index, parameter -> state = state.withValue(parameter.key, (index + 1) / 100f) }
        fun v(key: String) = (EffectCatalog.parameters.indexOfFirst { it.key == key } + 1) / 100f
        // smooth is the only value scaled on the way in: it is multiplied by 6, so 0.03 would
        // arrive as 0.18.
        assertEquals(SkinParams(v("smooth") * 6f, v("white"), v("rosy"), v("sharpen"), v("clarity"), v("delspot"),
            v("eyeBright"), v("toothWhiten"), v("removePouch"), v("removeNasolabial"), v("faceThree"), v("aegyoSal")),
            ProcessorFactory.skinParams(state))
        assertEquals(FaceParams(v("slim"), v("cheekV"), v("cheekNarrow"), v("cheekShort"), v("cheekSmall"), v("cheekbones"),
            v("lowerJaw"), v("eyes"), v("eyeCircle"), v("chin"), v("forehead"), v("nose"), v("mouth"), v("lipThick"),
            v("eyeHeight"), v("canthus"), v("eyeLid"), v("eyeSpace"), v("eyeRotate"), v("longNose"), v("philtrum"),
            v("smile"), v("browHeight"), v("browSpace"), v("browThick")),
            ProcessorFactory.faceParams(state))
    }
}
