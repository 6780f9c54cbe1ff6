package com.lorsario.cobrosnative1
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import androidx.test.core.app.ApplicationProvider
@RunWith(RobolectricTestRunner::class)
class SmokeTmpTest { @Test fun starts() { val c = ApplicationProvider.getApplicationContext<android.content.Context>(); check(c.packageName == "com.lorsario.cobrosnative1") } }
