/*
 * Runs ParentRepository over real HTTP against the backend started by TestBackend, in the order a
 * new parent goes through. It requests a code and signs in with the code from the log, then
 * creates a family, adds a child and saves a task. After each step it checks the repository's
 * state; after the family step it also checks BackendStub's store for the device binding.
 */
package com.milador.questu.parent.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.milador.questu.parent.TestBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStub

@RunWith(RobolectricTestRunner::class)
class ParentRepositoryHttpTest {
    @Test
    fun signsInCreatesAFamilyBindsThisPhoneAddsAChildAndSavesATask() = runBlocking {
        TestBackend.start()
        val repository = ParentRepository(ApplicationProvider.getApplicationContext<Application>())
        val phone = TestBackend.newPhone()

        val challenge = repository.requestCode(phone)
        repository.loginCode(challenge.getString("verificationChallengeId"), TestBackend.code("+86$phone"))
        assertTrue(repository.state.value.loggedIn)

        repository.createFamily("Lin family")
        val family = repository.state.value.family!!
        assertEquals("Lin family", family.str("displayName"))
        val bindings = BackendStub.edit { all("bindings") }.filter { it.str("familyId") == family.str("familyId") }
        // Creating the family binds this device: the family has exactly one binding, and it
        // carries the repository's deviceId.
        assertEquals(listOf(repository.deviceId), bindings.map { it.str("deviceId") })

        val childId = repository.createChild("Mia", avatarSymbol = "avatar_builtin_01")
        // With null as the first argument a new task is created, as the single-task lookup below
        // shows.
        repository.saveTask(null, childId, "Read a book", "Twenty minutes", 15)
        val task = repository.state.value.tasks.single { it.str("childId") == childId }
        assertEquals("Read a book", task.str("title"))
        assertEquals("Mia", repository.state.value.children.single().str("displayName"))
    }
}
