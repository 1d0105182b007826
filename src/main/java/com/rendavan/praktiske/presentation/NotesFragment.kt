/*
 * Edits the note and photos of the article whose id is in the arguments. The note is loaded when
 * the view is made and saved on each pause. A photo is taken by the camera into a file under the
 * app's files folder, and its path is added to the article. showPhotos rebuilds the row of photos
 * after each add or delete.
 */
package com.rendavan.praktiske.presentation

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import com.rendavan.praktiske.R
import com.rendavan.praktiske.model.ServiceBroker

import java.io.File

/**
 * The user's note and photos for one article.
 */
class NotesFragment : Fragment(R.layout.fragment_notes) {

    private lateinit var mNote: EditText
    private var mPhotoPath: String? = null

    /**
     * Registered while the fragment is being built, as the result API requires. It records the
     * path only when the camera reports that a picture was saved.
     */
    private val mTakePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        if (taken) {
            ServiceBroker.getInstance().addPhotoToArticle(articleId(), mPhotoPath)
            showPhotos()
        }
    }

    private fun articleId() = requireArguments().getString(ARG_ID)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mNote = view.findViewById(R.id.note)
        mNote.setText(ServiceBroker.getInstance().getNote(articleId()))
        view.findViewById<View>(R.id.add_photo).setOnClickListener {
            val file = File(requireContext().filesDir, "photos/" + System.currentTimeMillis() + ".jpg")
            file.parentFile!!.mkdirs()
            // Kept in a field because the camera result arrives in a later callback that needs
            // this path.
            mPhotoPath = file.path
            // FileProvider gives the camera a content uri it may write to, since the file is
            // private to the app.
            mTakePicture.launch(FileProvider.getUriForFile(requireContext(), "com.rendavan.sundhedsfaglig.provider", file))
        }
        showPhotos()
    }

    private fun showPhotos() {
        val photos = requireView().findViewById<LinearLayout>(R.id.photos)
        // The note and the add button come first; each photo adds its image and its delete button.
        photos.removeViews(2, photos.childCount - 2)
        for (path in ServiceBroker.getInstance().getPhotosForArticleAsList(articleId())) {
            photos.addView(ImageView(context).apply {
                setBackgroundColor(Color.LTGRAY)
                setImageURI(Uri.fromFile(File(path)))
            }, LinearLayout.LayoutParams(320, 320))
            photos.addView(Button(context).apply {
                setText(R.string.notes_delete_photo)
                setOnClickListener {
                    ServiceBroker.getInstance().deletePhotoFromArticle(articleId(), path)
                    File(path).delete()
                    showPhotos()
                }
            })
        }
    }

    override fun onPause() {
        super.onPause()
        ServiceBroker.getInstance().setNote(articleId(), mNote.text.toString())
    }

    companion object {
        fun getBundle(articleId: String?) = Bundle().apply { putString(ARG_ID, articleId) }
    }
}
