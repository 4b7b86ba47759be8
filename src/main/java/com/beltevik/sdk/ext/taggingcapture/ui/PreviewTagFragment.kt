/*
 * Previews one captured tag and lets the user edit its name and pick a category, then writes each
 * change back through saveTag. Subclasses supply the category list, the edit layout, the
 * preference key and whether a name is required. onCreateView inflates the edit section into the
 * base layout, and onViewCreated sets up read-only mode and the listener for the category dialog's
 * result. The overridden initializeSelection fills the fields from tagWithData, resolves the
 * category from the tag or from the last choice kept in default shared preferences, and wires up
 * the listeners. Name edits, chip taps and dialog picks each copy tagWithData with the new value
 * before saving.
 */
package com.beltevik.sdk.ext.taggingcapture.ui

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.setFragmentResultListener
import androidx.navigation.fragment.findNavController
import androidx.preference.PreferenceManager
import com.beltevik.sdk.common.FyuseSDK
import com.beltevik.sdk.ext.taggingcapture.ActionToActionDialogFragmentDirections
import com.beltevik.sdk.ext.taggingcapture.R
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingFragmentPreviewTagBinding
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingIncludeTagPreviewEditBinding
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingMergeBottomButtonsBinding
import com.beltevik.sdk.ext.taggingcapture.internal.model.Choice
import com.beltevik.sdk.ext.taggingcapture.internal.model.TagCategory
import com.beltevik.sdk.ext.taggingcapture.internal.util.ChipGroupPopulator
import com.beltevik.sdk.ext.taggingcapture.internal.util.copyWithTag
import com.beltevik.sdk.ext.taggingcapture.internal.util.launchIfViewCreated
import com.beltevik.sdk.ext.taggingcapture.internal.util.navigateRequiringKey
import com.beltevik.sdk.ext.taggingcapture.internal.util.viewBinding
import com.beltevik.sdk.ext.taggingviewer.widget.TagView
import com.beltevik.sdk.ext.ui.addClearToEditText
import com.beltevik.sdk.ext.ui.applyConstraintSet
import com.beltevik.sdk.ext.ui.keyLine2
import com.beltevik.sdk.ext.ui.keyLine4
import com.beltevik.sdk.ext.ui.toBackNavigationIcon
import com.beltevik.sdk.ext.ui.toCloseNavigationIcon
import com.beltevik.sdk.ext.ui.toRequiredLabel
import com.beltevik.sdk.ext.ui.tintNavigationIcon
import com.beltevik.sdk.ext.utils.applyAutoTransition
import com.beltevik.sdk.ext.utils.getThemeColor
import com.beltevik.sdk.ext.utils.gone
import com.beltevik.sdk.ext.utils.hideKeyboard
import com.beltevik.sdk.ext.utils.showWithText
import com.beltevik.sdk.ext.utils.showWithTextAndListener
import com.beltevik.sdk.ext.utils.textOrBlank
import com.beltevik.sdk.ext.utils.visible
import com.google.android.material.chip.ChipGroup
import java.io.Serializable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import proguard.KeepName

@KeepName
abstract class PreviewTagFragment : BaseTagFragment(R.layout.fyu_tagging_fragment_preview_tag),
  TextWatcher {

  companion object {
    val TAG: String = PreviewTagFragment::class.java.simpleName

    /**
     * Serves both as the key handed to the category dialog and as the fragment result key, so the
     * dialog's answer reaches the listener registered in onViewCreated.
     */
    private const val TAG_CATEGORY_KEY = "tagCategory"
  }

  /**
   * Inflated into the base layout's scroll container; a replacement layout must still hold every
   * view that the edit binding looks up.
   */
  open val editLayoutId: Int
    get() = R.layout.fyu_tagging_include_tag_preview_edit

  /**
   * Read as the fallback category in initializeSelection and rewritten whenever a category is
   * picked from the dialog.
   */
  open val categoryPreferenceKey: String
    get() = "lastTagCategoryChoice"

  /**
   * When true, the name label is marked required and saving stays disabled while the name is
   * blank.
   */
  open fun isTagCategoryRequired(): Boolean = false

  /**
   * Null means no categories, which hides the type toggle, its label and the chips; it is read
   * once into categoryChoices in onCreateView.
   */
  open fun tagCategories(): List<TagCategory>? = null

  /**
   * Checked in order, for example a required category with a blank name gives false, otherwise
   * when categories exist a selection is needed, otherwise saving is allowed; hasTagCategories
   * calls tagCategories again rather than reading the cached list.
   */
  override val saveEnabledProvider: () -> Boolean = {
    if (isTagCategoryRequired() && nameEditText.text.isNullOrBlank()) {
      false
    } else if (hasTagCategories()) {
      selectedCategory != null
    } else {
      true
    }
  }

  val binding: FyuTaggingFragmentPreviewTagBinding by viewBinding(FyuTaggingFragmentPreviewTagBinding::bind)

  /**
   * Each access binds anew against the root view, so these getters only work while the view
   * exists.
   */
  private val bottomButtonsBinding get() = FyuTaggingMergeBottomButtonsBinding.bind(binding.root)

  private val editBinding get() = FyuTaggingIncludeTagPreviewEditBinding.bind(binding.carModeTagPreviewContainer.root)

  protected val categoryChipGroup: ChipGroup get() = editBinding.carModeTagPreviewChipGroup

  protected val container: ConstraintLayout get() = binding.carModeTagPreviewContainer.carModeTagPreviewContainer

  protected val nameEditText: EditText get() = editBinding.carModeTagPreviewNameEditText

  protected val nameLabel: TextView get() = editBinding.carModeTagPreviewNameLabel

  protected val typeToggle: TextView get() = editBinding.carModeTagPreviewTypeToggle

  protected val typeLabel: TextView get() = editBinding.carModeTagPreviewTypeLabel

  /**
   * Null hides all category UI; bindCategoryChips and the type toggle depend on it.
   */
  private var categoryChoices: List<TagCategory>? = null

  /**
   * Set from the tag, the stored preference or the dialog result, and read by saveEnabledProvider.
   */
  private var selectedCategory: TagCategory? = null

  /** The tag is shown only, as captured. */
  open fun isReadOnly(): Boolean = false

  /**
   * Given isLocked(), and a true result makes initializeSelection return before any field is
   * filled.
   */
  open val confirmCallback: (suspend (Boolean) -> Boolean)? = null

  /**
   * Whether tag categories are defined for this fragment.
   */
  open fun hasTagCategories(): Boolean = tagCategories() != null

  override val endButton: Button get() = bottomButtonsBinding.carModeButtonEnd

  override val startFirstButton: Button get() = bottomButtonsBinding.carModeButtonStartFirst

  override val startSecondButton: Button get() = bottomButtonsBinding.carModeButtonStartSecond

  override val tagView: TagView get() = binding.carModeTagPreviewContainer.carModeTagPreview

  override val rootLayout: ConstraintLayout get() = binding.root

  override val toolbar: Toolbar get() = binding.carModeToolbar.carModeToolbar

  override suspend fun initializeSelection() {
    val callback = confirmCallback
    if (callback != null && callback(isLocked())) {
      return
    }

    nameEditText.setText(tagWithData.tag.name.textOrBlank())

    if (isTagCategoryRequired()) {
      nameLabel.toRequiredLabel()
    }

    // The preference read runs on the IO dispatcher, and the result is handled back on the calling
    // context.
    val lastChoice = withContext(Dispatchers.IO) {
      val preferences = PreferenceManager.getDefaultSharedPreferences(FyuseSDK.getContext())
      preferences.getString(categoryPreferenceKey, null)
    }

    // A category stored as the string "null" counts as none.
    val savedCategoryType = tagWithData.tag.category.takeIf { it != "null" }
    // The tag's own category wins, and the stored last choice is used only when the tag has none,
    // for example a tag category of "null" falls back to lastChoice.
    val selectedChoice = TagCategory.findByKey(savedCategoryType ?: lastChoice)
    // If the current tag has no category yet, we write the last choice to it.
    if (selectedChoice != null && savedCategoryType == null) {
      migrateLegacyCategory(selectedChoice)
    }

    selectedCategory = selectedChoice
    // A chosen category is shown in capitals, otherwise a mixed-case prompt asks the user to pick
    // one.
    if (selectedCategory != null) {
      typeToggle.setText(selectedCategory!!.nameRes)
      typeToggle.setAllCaps(true)
    } else {
      typeToggle.setText(R.string.fyu_select_tag_category)
      typeToggle.setAllCaps(false)
    }

    // Listeners and chips are wired only in edit mode; locked or read-only views are configured in
    // onViewCreated instead.
    if (!isLocked() && !isReadOnly()) {
      bindCategoryChips(selectedCategory)

      nameEditText.isEnabled = true
      nameEditText.addClearToEditText()
      nameEditText.addTextChangedListener(this)

      // Run once for the prefilled name so the end button state and the chip visibility match
      // before any typing.
      updateNameField(nameEditText.text)

      // With categories, tapping the toggle opens the action dialog with the list, the current
      // selection and TAG_CATEGORY_KEY, so the pick comes back through the fragment result
      // listener.
      categoryChoices?.let { items ->
        nameEditText.setHint(R.string.fyu_tag_name_hint_select)
        typeToggle.setOnClickListener {
          findNavController().navigateRequiringKey(
            ActionToActionDialogFragmentDirections.actionToActionDialogFragment(
              key = TAG_CATEGORY_KEY,
              items = items as Serializable,
              action = selectedCategory,
              actionColor = requireContext().getThemeColor(R.attr.colorInfo),
            )
          )
        }
      }

      tagView.setOnClickListener {
        setFullscreen(!isFullscreen)
      }

      if (hasTagCategories()) {
        typeLabel.toRequiredLabel()
      }
    }

    // Runs whatever the lock state, so a fragment without categories never shows the type
    // controls.
    if (categoryChoices == null) {
      nameEditText.setHint(R.string.fyu_tag_name_hint)
      typeToggle.visibility = View.GONE
      typeLabel.visibility = View.GONE
    }
  }

  /**
   * A blank name shows the category chips as quick picks and removes the clear icon and its touch
   * listener, while a non-blank name hides the chips and restores the clear icon.
   */
  private fun updateNameField(s: Editable?) {
    endButton.isEnabled = saveEnabledProvider()
    if (s.isNullOrBlank()) {
      categoryChipGroup.visibility = View.VISIBLE
      nameEditText.setCompoundDrawables(null, null, null, null)
      nameEditText.setOnTouchListener(null)
    } else {
      categoryChipGroup.visibility = View.GONE
      nameEditText.addClearToEditText()
    }
  }

  /**
   * Chips are populated only when both the category list and a selection exist, otherwise the
   * group is hidden.
   */
  private fun bindCategoryChips(selectedChoice: TagCategory?) {
    val choices = categoryChoices
    if (choices == null || selectedChoice == null) {
      categoryChipGroup.visibility = View.GONE
    } else {
      ChipGroupPopulator.populate(categoryChipGroup, selectedChoice) { clickedChoice ->
        container.applyAutoTransition()

        categoryChipGroup.visibility = View.GONE
        // setText also fires afterTextChanged, which launches its own save.
        nameEditText.setText(clickedChoice.nameRes)
        nameEditText.setSelection(nameEditText.text.length)
        // The chip's label is stored as the tag name and saved right away.
        tagWithData = tagWithData.copyWithTag { existing ->
          existing.copy(
            name = tagView.context.getString(clickedChoice.nameRes)
          )
        }
        saveTag(tagWithData)
      }
    }
  }

  override fun setFullscreen(fullscreen: Boolean, animation: Boolean) {
    applyFullscreen(fullscreen)

    // Fullscreen pins the container to the parent top and moves the centre guideline to 1f so the
    // tag view takes the whole container; leaving fullscreen reverses this.
    if (fullscreen) {
      rootLayout.applyConstraintSet {
        it.connect(container.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
      }

      container.applyConstraintSet {
        it.setGuidelinePercent(R.id.carMode_tagPreviewGuidelineCenter, 1f)
      }

      if (animation) {
        container.applyAutoTransition()
      }

      tagView.apply {
        setEnforceFyuseViewAspectRatio(false)
        setBackgroundColor(requireContext().getThemeColor(R.attr.colorImmersiveBackground))
        enableCardLook = false
        // Only tags whose type equals 4 get bottom padding, three times keyLine2.
        if (tagWithData.tag.type == 4) {
          setPadding(0, 0, 0, context.keyLine2() * 3)
        } else {
          setPadding(0, 0, 0, 0)
        }
      }

      startFirstButton.gone()
      endButton.gone()

      with(toolbar) {
        elevation = 1f
        toCloseNavigationIcon()
        tintNavigationIcon(R.attr.colorOnImmersiveBackground)
        title = ""
      }

      // The keyboard is hidden because the edit field is pushed out of view.
      rootLayout.hideKeyboard()
    } else {
      rootLayout.applyConstraintSet {
        it.connect(container.id, ConstraintSet.TOP, toolbar.id, ConstraintSet.BOTTOM)
      }

      container.applyConstraintSet {
        // The guideline goes back to half height, splitting the container between the tag view and
        // the edit section.
        it.setGuidelinePercent(R.id.carMode_tagPreviewGuidelineCenter, .5f)
      }

      if (animation) {
        container.applyAutoTransition()
      }

      tagView.apply {
        setEnforceFyuseViewAspectRatio(true)
        setBackgroundColor(Color.TRANSPARENT)
        enableCardLook = true
        setPadding(
          requireContext().keyLine4(),
          requireContext().keyLine2(),
          requireContext().keyLine4(),
          requireContext().keyLine2()
        )
      }

      startFirstButton.visible()
      endButton.visible()

      with(toolbar) {
        toBackNavigationIcon()
        tintNavigationIcon(R.attr.colorPrimary)
        title = titleText
      }

      // Posting the layout request runs it after the constraint change is applied.
      nameEditText.post {
        nameEditText.requestLayout()
      }
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    // Filled before the base view is built so later setup can read the list.
    categoryChoices = tagCategories()
    val view = super.onCreateView(inflater, container, savedInstanceState)
    // The edit section goes into the scroll container of the base layout.
    inflater.inflate(
      editLayoutId,
      view?.findViewById<ViewGroup>(R.id.carMode_tagPreviewScrollView_container),
      true
    )
    return view
  }

  override fun onViewCreated(
    view: View,
    savedInstanceState: Bundle?
  ) {
    super.onViewCreated(view, savedInstanceState)

    // Locked or read-only mode turns the name into a plain display, makes Done navigate up, shows
    // a disabled Edit button and keeps only the fullscreen toggle on the tag view.
    if (isLocked() || isReadOnly()) {
      nameEditText.apply {
        inputType = InputType.TYPE_NULL
        isFocusable = false
        isFocusableInTouchMode = false
      }

      categoryChipGroup.visibility = View.GONE

      endButton.showWithTextAndListener(R.string.fyu_done) {
        findNavController().navigateUp()
      }

      startFirstButton.showWithText(R.string.fyu_edit)
      startFirstButton.isEnabled = false

      tagView.apply {
        setOnClickListener {
          setFullscreen(!isFullscreen)
        }
      }
    }

    setFragmentResultListener(TAG_CATEGORY_KEY) { _, bundle ->
      launchIfViewCreated {
        // Wait briefly before applying the chosen category.
        delay(50)

        // A missing result or a choice that is not a TagCategory is ignored.
        val choice = bundle.getSerializable("RESULT_CHOICE") as? Choice
        if (choice is TagCategory) {
          // UI updates and the save run on the main dispatcher.
          launchIfViewCreated(Dispatchers.Main) {
            migrateLegacyCategory(choice)
            saveTag(tagWithData)

            selectedCategory = choice
            typeToggle.setText(choice.nameRes)
            typeToggle.setAllCaps(true)
            bindCategoryChips(selectedCategory)

            // Recomputed because a selected category can turn saving on.
            endButton.isEnabled = saveEnabledProvider()

            // Store last chosen category.
            withContext(Dispatchers.IO) {
              PreferenceManager.getDefaultSharedPreferences(FyuseSDK.getContext()).edit()
                .putString(categoryPreferenceKey, choice.key).apply()
            }
          }
        }
      }
    }
  }

  override fun onTextChanged(
    s: CharSequence?,
    start: Int,
    before: Int,
    count: Int
  ) {
    // Not required.
  }

  override fun beforeTextChanged(
    s: CharSequence?,
    start: Int,
    count: Int,
    after: Int
  ) {
    // Not required.
  }

  override fun afterTextChanged(c: Editable?) {
    // Text that matches the tag's current name causes no save, which avoids rewriting the
    // tag with its existing value.
    if (tagWithData.tag.name.textOrBlank() == c.toString()) {
      return
    }

    // Example: with the name "Door", typing "Door " differs from it, so this runs and saves the
    // trimmed name "Door".
    launchIfViewCreated(Dispatchers.Main) {
      updateNameField(c)

      tagWithData = tagWithData.copyWithTag { existing ->
        existing.copy(
          name = nameEditText.text.toString().trim()
        )
      }
      saveTag(tagWithData)
    }
  }
}
