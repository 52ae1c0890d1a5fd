/*
 * Shows the files in internal storage as a checkable list. The user can delete the checked files
 * after a confirmation dialog, or send them from the email menu item. The file work itself is
 * passed to the host activity through the listener. Both actions build the list of names the same
 * way, by walking adapter positions and keeping those marked checked. After a delete,
 * refreshFileList rebuilds the adapter from a fresh directory listing. The select-all checkbox
 * sets every row to its own state.
 */
package com.zenteria.bposmobile

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ListView
import androidx.fragment.app.Fragment
import java.util.ArrayList

/**
 * Простейший файловый менеджер
 */

class FileManagerFragment : Fragment(), View.OnClickListener {
    private var mFileList: ListView? = null
    private var mDelete: Button? = null
    private var mSelectAll: CheckBox? = null
    private var mListener: OnFragmentInteractionListener? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root: View = inflater.inflate(R.layout.fragment_file_manager, container, false)
        mFileList = root.findViewById(R.id.fileList)
        mDelete = root.findViewById<Button>(R.id.deleteButton)
        mDelete!!.setOnClickListener {
            // The dialog must be confirmed before anything is deleted; the negative button just
            // dismisses it.
            AlertDialog.Builder(activity)
                .setTitle(R.string.delete_file_title)
                .setMessage(R.string.delete_file_text)
                .setPositiveButton(android.R.string.yes) { dialog, which ->
                    val files = mFileList!!.checkedItemPositions
                    val fileList = ArrayList<String>()
                    for (i in 0 until mFileList!!.adapter.count) {
                        if (files[i]) {
                            fileList.add(mFileList!!.adapter.getItem(i) as String)
                        }
                    }
                    // The list is refreshed after the listener returns, so it shows what is left
                    // on disk.
                    mListener!!.deleteInternalFiles(fileList)
                    refreshFileList()
                }
                .setNegativeButton(android.R.string.no) { dialog, which -> }
                .show()
        }
        mSelectAll = root.findViewById(R.id.selectAllCheckBox)
        // Unchecking select-all clears every row as well. Checking single rows does not change
        // this box.
        mSelectAll!!.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { compoundButton, isChecked -> // Устанавливаем для всех пунктов статус чекбокса "Выделено все"
            for (index in 0 until mFileList!!.adapter.count) {
                mFileList!!.setItemChecked(index, isChecked)
            }
        })
        refreshFileList()
        return root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // init menu
        setHasOptionsMenu(true)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A host that does not implement the interface fails here with a message naming it.
            mListener = context as OnFragmentInteractionListener?
        } catch (e: ClassCastException) {
            throw ClassCastException(
                "$context must implement FileManagerFragment.OnFragmentInteractionListener"
            )
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == R.id.action_email) {
            val selectedFiles = mFileList!!.checkedItemPositions
            val files = ArrayList<String>()
            for (i in 0 until mFileList!!.adapter.count) {
                if (selectedFiles[i]) {
                    files.add(mFileList!!.adapter.getItem(i) as String)
                }
            }
            // Пересылаем сообщение по электронной почте
            mListener?.sendInternalFiles(files)
            // Returning true marks the email item as handled.
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Обновить список файлов
     */
    fun refreshFileList() {
        val files = ArrayList<String>()
        // Only names are kept, in whatever order listFiles gives; the list is not sorted.
        for (file in Utilities.getInternalStorage(context).listFiles()) {
            files.add(file.name)
        }
        val aa = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_list_item_multiple_choice,
            files
        )
        // A new adapter is built on every refresh. Before onCreateView has set mFileList, this
        // line does nothing.
        mFileList?.adapter = aa
    }

    override fun onClick(view: View) {}
    /**
     * The host activity implements both calls and receives bare file names relative to internal
     * storage.
     */
    interface OnFragmentInteractionListener {
        fun sendInternalFiles(fileNames: List<String>)
        fun deleteInternalFiles(fileNames: List<String>)
    }
}
