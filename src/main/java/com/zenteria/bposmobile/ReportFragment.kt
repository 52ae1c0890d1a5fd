/*
 * Lets the user choose a report type and a begin and end date-time range, then hands that range to
 * the host activity. onCreateView fills the spinner from an array resource, shows today's date in
 * both date fields with 00:00 and 23:59 as the times, and wires each of the four fields to a
 * picker dialog that writes the chosen value back in the same zero-padded format. The continue
 * button joins each date and time into a "yyyy-MM-ddTHH:mm:ss" string, shows a toast if begin is
 * later than end, and otherwise passes both strings and the spinner position to onMakeReport. The
 * listener is non-null only between onAttach and onDetach, so the button handler relies on running
 * while the fragment is attached.
 */
package com.zenteria.bposmobile

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.DatePicker
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast
import androidx.fragment.app.Fragment
import java.text.SimpleDateFormat
import java.util.Calendar

class ReportFragment : Fragment() {

    private var myCalendar = Calendar.getInstance()
    var mReportType: Spinner? = null
    var mBeginDate: TextView? = null
    var mBeginTime: TextView? = null
    var mEndDate: TextView? = null
    var mEndTime: TextView? = null

    private var mListener: OnFragmentInteractionListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_report, container, false)

        mReportType = rootView.findViewById<Spinner>(R.id.reportTypeSpinner)
        val adapter = ArrayAdapter.createFromResource(requireContext(), R.array.report_type_array, R.layout.spinner_item)
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        mReportType?.adapter = adapter

        // Read once here to give both date fields the same default day; Calendar.MONTH is
        // zero-based, so the format adds 1 and month index 2 prints as "03".
        val startCalendar = Calendar.getInstance()
        val day = startCalendar.get(Calendar.DAY_OF_MONTH)
        val month = startCalendar.get(Calendar.MONTH)
        val year = startCalendar.get(Calendar.YEAR)

        mBeginDate = rootView.findViewById<TextView>(R.id.beginDate)
        mBeginDate?.text = String.format("%04d-%02d-%02d", year, month + 1, day)
        mBeginTime = rootView.findViewById<TextView>(R.id.beginTime)
        // Together with "23:59" below and the seconds appended on continue, the default range runs
        // from 00:00:00 to 23:59:59 of today.
        mBeginTime?.text = "00:00"

        mEndDate = rootView.findViewById<TextView>(R.id.endDate)
        mEndDate?.text = String.format("%04d-%02d-%02d", year, month + 1, day)
        mEndTime = rootView.findViewById<TextView>(R.id.endTime)
        mEndTime?.text = "23:59"

        mBeginDate?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Each picker opens at the current date or time, not at the value already shown in
                // the field.
                val cal = Calendar.getInstance()
                val day = cal.get(Calendar.DAY_OF_MONTH)
                val month = cal.get(Calendar.MONTH)
                val year = cal.get(Calendar.YEAR)
                val datePickerDialog = DatePickerDialog(requireContext(), object : DatePickerDialog.OnDateSetListener {
                    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
                        // The field was assigned before this listener was registered, so it is
                        // non-null whenever a date is set.
                        mBeginDate!!.text = String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth)
                    }
                }, year, month, day)
                datePickerDialog.setTitle("Select Time")
                datePickerDialog.show()
            }
        })

        mBeginTime?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val cal = Calendar.getInstance()
                val hourOfDay = cal.get(Calendar.HOUR_OF_DAY)
                val minute = cal.get(Calendar.MINUTE)
                val timePickerDialog = TimePickerDialog(activity, object : TimePickerDialog.OnTimeSetListener {
                    override fun onTimeSet(
                        timePicker: TimePicker?,
                        hourOfDay: Int,
                        minute: Int
                    ) {
                        mBeginTime!!.text = String.format("%02d:%02d", hourOfDay, minute)
                    }
                }, hourOfDay, minute, true)
                timePickerDialog.setTitle("Select Time")
                timePickerDialog.show()
            }
        })

        mEndDate?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val cal = Calendar.getInstance()
                val day = cal.get(Calendar.DAY_OF_MONTH)
                val month = cal.get(Calendar.MONTH)
                val year = cal.get(Calendar.YEAR)
                val datePickerDialog = DatePickerDialog(requireContext(), object : DatePickerDialog.OnDateSetListener {
                    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
                        mEndDate!!.text = String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth)
                    }
                }, year, month, day)
                datePickerDialog.setTitle("Select Time")
                datePickerDialog.show()
            }
        })

        mEndTime?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val cal = Calendar.getInstance()
                val hourOfDay = cal.get(Calendar.HOUR_OF_DAY)
                val minute = cal.get(Calendar.MINUTE)
                val timePickerDialog = TimePickerDialog(activity, object : TimePickerDialog.OnTimeSetListener {
                    override fun onTimeSet(
                        timePicker: TimePicker?,
                        hourOfDay: Int,
                        minute: Int
                    ) {
                        mEndTime!!.text = String.format("%02d:%02d", hourOfDay, minute)
                    }
                }, hourOfDay, minute, true)
                timePickerDialog.setTitle("Select Time")
                timePickerDialog.show()
            }
        })

        rootView.findViewById<Button>(R.id.continueButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Begin gets ":00" and end gets ":59", so the end minute is included; picking
                // 10:30 for both gives "T10:30:00" and "T10:30:59", which passes the check. The
                // string comparison holds only because every writer zero-pads each part to a fixed
                // width.
                val begin = String.format("%sT%s:00", mBeginDate!!.text.toString(), mBeginTime!!.text.toString())
                // When the range is valid, the type passed on is the spinner's zero-based position
                // in report_type_array, not the item text.
                val end = String.format("%sT%s:59", mEndDate!!.text.toString(), mEndTime!!.text.toString())
                // Fixed-width ISO-like timestamps compare correctly as strings
                if (begin.compareTo(end) > 0) Toast.makeText(
                    activity,
                    R.string.report_wrong_dates,
                    Toast.LENGTH_LONG
                ).show()
                else mListener!!.onMakeReport(begin, end, mReportType!!.selectedItemPosition)
            }
        })
        return rootView
    }

    private fun updateLabel() {
        val myFormat = "MM/dd/yy"
        val sdf = SimpleDateFormat(myFormat)
        mBeginDate?.text = sdf.format(myCalendar.time)
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // The host activity must implement the listener; a failed cast is rethrown with a message
        // that names the activity.
        mListener = try {
            activity as OnFragmentInteractionListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        // Cleared before the base call so the fragment stops holding the activity once it is
        // detached.
        mListener = null
        super.onDetach()
    }

    interface OnFragmentInteractionListener {
        /**
         * begin and end arrive in the "yyyy-MM-ddTHH:mm:ss" form built by the continue button,
         * with begin never later than end.
         */
        fun onMakeReport(begin: String, end: String, type: Int)
    }
}
