package com.jalrelin.faction

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StubStartTest {
    @get:Rule(order = 0) val stubRule = StubHarness.rule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun homeShowsTheNewestStoryTheStubHolds() {
        val story = StubHarness.stub.posts.maxBy { it.postedAt }
        compose.waitUntil(20_000) { compose.onAllNodesWithText(story.item).fetchSemanticsNodes().isNotEmpty() }
    }
}
