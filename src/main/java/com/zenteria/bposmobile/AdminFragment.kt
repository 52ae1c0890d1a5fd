/*
 * Shows an admin menu of three buttons and forwards each click to the hosting activity as a string
 * ID through MainFragmentCallback. The listener is taken from the activity in onAttach and cleared
 * in onDetach, so clicks reach the host only while the fragment is attached.
 */
package com.zenteria.bposmobile

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment

class AdminFragment : Fragment() {

    private var mListener: MainFragmentCallback? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val rootView = inflater.inflate(R.layout.fragment_admin_menu, container, false)
        // The safe calls make a click do nothing when no listener is set.
        rootView.findViewById<Button>(R.id.settingsButton).setOnClickListener { mListener?.onButtonClick(SETTINGS_BUTTON) }
        rootView.findViewById<Button>(R.id.logButton).setOnClickListener { mListener?.onButtonClick(LOG_BUTTON) }
        rootView.findViewById<Button>(R.id.fileManagerButton).setOnClickListener { mListener?.onButtonClick(FILE_MANAGER_BUTTON) }

        return rootView
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        try {
            // The host must implement the callback, otherwise attaching fails with a
            // ClassCastException that names the activity.
            mListener = activity as MainFragmentCallback
        } catch (e: ClassCastException) {
            throw ClassCastException(activity.toString()
                    + " must implement OnMainFragmentInteractionListener")
        }

    }

    override fun onDetach() {
        // Drops the reference so the fragment does not hold on to the detached activity.
        mListener = null
        super.onDetach()
    }

    interface MainFragmentCallback {
        fun onButtonClick(buttonID: String)
    }

    companion object {

        /**
         * These strings are the values passed to onButtonClick, one for each button.
         */
        const val SETTINGS_BUTTON = "SETTINGS_BUTTON"
        const val LOG_BUTTON = "LOG_BUTTON"
        const val FILE_MANAGER_BUTTON = "FILE_MANAGER_BUTTON"

        /**
         * Creates an instance without an arguments bundle.
         */
        fun newInstance(): AdminFragment {
            return AdminFragment()
        }
    }
}
