/*
 * Checks that the first start enqueues the unique attention-poll work and shows the login screen.
 * It also checks that running the application's onCreate again leaves the same work request in
 * place, by comparing work ids before and after.
 */
package ai.dorvatia.actionfeed

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.Device

class AppStartTest : AppTest() {
    @Test
    fun startSchedulesThePollAndShowsLogin() {
        start()
        val work = WorkManager.getInstance(Device.app).getWorkInfosForUniqueWork(AttentionPollWorker.WORK_NAME).get()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), work.map { it.state })
        // Another start keeps the scheduled request rather than replacing it.
        (Device.app as ActionFeedApp).onCreate()
        assertEquals(work.map { it.id }, WorkManager.getInstance(Device.app).getWorkInfosForUniqueWork(AttentionPollWorker.WORK_NAME).get().map { it.id })
        compose.onNodeWithText("密码").assertIsDisplayed()
        compose.onNodeWithText("登录").assertIsDisplayed()
    }
}
