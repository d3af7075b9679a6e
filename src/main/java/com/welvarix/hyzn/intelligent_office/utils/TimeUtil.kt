/*
 * Converts, formats and compares dates and times using SimpleDateFormat and Calendar. Most methods
 * build a fresh formatter on each call with the default locale and time zone; StringData alone
 * forces GMT+8. The parsing helpers either pass ParseException to the caller or catch it and
 * return a fixed fallback value. The null-default helpers replace a missing Int, Boolean, Long or
 * String with 0, false, 0L or an empty string.
 */
package com.welvarix.hyzn.intelligent_office.utils

import com.welvarix.hyzn.intelligent_office.view.bean.SelectBean
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

object TimeUtil {
        /**
         * Milliseconds in 24 hours: 24 × 60 × 60 × 1000.
         */
        private val ONE_DAY_MS: Long = 86400000

        //获得时间差
        fun betweenDays(startTime: Long, endTime: Long): Int {
            // Both instants are moved to local midnight so that only calendar days count, and the
            // difference is rounded, which absorbs a 23- or 25-hour day around a daylight-saving
            // change. For example, 23:00 on one day to 01:00 on the next gives exactly one day and
            // returns 1; an end before the start gives a negative count.
            var oneStart = Date(startTime)
            var twoEdn = Date(endTime)
            var one = Calendar.getInstance()
            one.time = oneStart
            var hh = 0
            var mm = 0
            var ss = 0
            one.set(Calendar.HOUR_OF_DAY, hh)
            one.set(Calendar.MINUTE, mm)
            one.set(Calendar.SECOND, ss)
            one.set(Calendar.MILLISECOND, 0)
            var two = Calendar.getInstance()
            two.time = twoEdn
            two.set(Calendar.HOUR_OF_DAY, hh)
            two.set(Calendar.MINUTE, mm)
            two.set(Calendar.SECOND, ss)
            two.set(Calendar.MILLISECOND, 0)
            var between = Math.round((two.timeInMillis - one.timeInMillis).toDouble() / ONE_DAY_MS)
            return between.toInt()
        }

        fun getCustonFormatTime(time: Long, formatStr: String): String {
        // Formats the epoch-millisecond value with the given pattern in the default time zone and
        // locale.
        val sdf = SimpleDateFormat(formatStr)
        val str = sdf.format(Date(time))
        return str
    }

    /**
     * 将字符串转为时间戳
     */
    @Throws(ParseException::class)
    fun stringToLong(strTime: String, formatType: String): Long {
        // Returns the epoch milliseconds of the parsed date, or 0 if stringToDate gives null; a
        // string that does not match the pattern throws ParseException.
        var date: Date? = stringToDate(strTime, formatType) // String类型转成date类型
        return if (date == null) {
            0
        } else {
            dateToLong(date) // date类型转成long类型
        }
    }

    /**
     * 将字符串转为Date
     */
    @Throws(ParseException::class)
    fun stringToDate(strTime: String, formatType: String): Date? {
        // Parses in the default time zone; parse throws ParseException when the start of the text
        // does not match the pattern.
        val formatter = SimpleDateFormat(formatType)
        val date: Date
        date = formatter.parse(strTime)
        return date
    }

    /**
     * 将Date转为时间戳
     */

    fun dateToLong(date: Date): Long {
        return date.time
    }

    @Throws(ParseException::class)
    fun formatTime(str: String): String {
        // Turns text of the form date, literal T, time into date, space, time, so an input ending
        // in T08:05:09 comes out ending in " 08:05:09"; the input must include seconds.
        var simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        var time = simpleDateFormat.parse(str);
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time);
    }

    fun getTimeStame(): String {
        // Returns the current epoch milliseconds as a decimal string.
        return System.currentTimeMillis().toString()
    }

    fun getdayTime(): String {
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
        val time = Date(System.currentTimeMillis())
        val s = simpleDateFormat.format(time)
        return s
    }

    /**
     * These three return the given value unchanged, or 0, false or 0L when it is null.
     */
    fun isInt(str: Int?): Int {
        return str?.toInt()?:0
    }
    fun isBoolean(str: Boolean?): Boolean {
        return str?:false
    }
    fun isLong(str: Long?): Long {
        return str?.toLong()?:0L
    }

    fun StringData(): String {
        val c = Calendar.getInstance()
        //时区问题
        c.timeZone = TimeZone.getTimeZone("GMT+8:00")
        val mYear = c.get(Calendar.YEAR).toString() // 获取当前年份
        val mMonth = (c.get(Calendar.MONTH) + 1).toString() // 获取当前月份
        val mDay = c.get(Calendar.DAY_OF_MONTH).toString() // 获取当前月份的日期号码
        var mWay = c.get(Calendar.DAY_OF_WEEK).toString() // 获取当前星期
        // Calendar numbers Sunday as 1 through Saturday as 7, so 1 maps to 天 and 2 to 一;
        // DAY_OF_WEEK 4, for example, returns 星期三.
        if ("1" == mWay) {
            mWay = "天"
        } else if ("2" == mWay) {
            mWay = "一"
        } else if ("3" == mWay) {
            mWay = "二"
        } else if ("4" == mWay) {
            mWay = "三"
        } else if ("5" == mWay) {
            mWay = "四"
        } else if ("6" == mWay) {
            mWay = "五"
        } else if ("7" == mWay) {
            mWay = "六"
        }
        return "星期$mWay"
    }
    fun getListDay(): List<SelectBean> {
        // Only the first entry, today, is marked selected.
        var nowDay = true
        var ratesDateList= arrayListOf<SelectBean>()
        // Builds 30 entries: today plus the next 29 days. Each stores the yyyy-MM-dd form as year
        // and the MM/dd form with an abbreviated weekday as name; the weekday's language follows
        // the default locale.
        for (it in 0..29){
            val c = Calendar.getInstance()
            val simpleDateForma = SimpleDateFormat("MM/dd EEE")
            val simpleDateForma1 = SimpleDateFormat("yyyy-MM-dd")
            c.add(Calendar.DAY_OF_YEAR, it)

            val date = c.getTime();
            var temp = simpleDateForma.format(date)
            var temp1 = simpleDateForma1.format(date)
            var simpleDate= SelectBean()
            simpleDate.setYear(temp1)
            simpleDate.setName(temp)
            if(nowDay){
                simpleDate.setIsselect(true)
                nowDay=false;
            }else{
                simpleDate.setIsselect(false)
            }
            ratesDateList.add(simpleDate)
        }
        return ratesDateList
    }

    fun getTime(): String {
        // Returns today's date as yyyy-MM-dd in the default time zone, the same text that
        // getdayTime returns.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
        val date = Date(System.currentTimeMillis())
        val s = simpleDateFormat.format(date)
        val instance = Calendar.getInstance()
        val d = instance.get(Calendar.HOUR_OF_DAY)
        val d1 = instance.get(Calendar.MINUTE)
        val d3 = instance.get(Calendar.SECOND)
        return s
    }

    //返回当前时分
    fun getsfm(): String {
        val date = Date(System.currentTimeMillis())
        var calendar = Calendar.getInstance()
        calendar.setTime(date)
        val hou = calendar.get(Calendar.HOUR_OF_DAY)
        val min = calendar.get(Calendar.MINUTE)
        val miao = calendar.get(Calendar.SECOND)
        // Hours and minutes are not zero-padded, so 9:05 comes out as 9:5.
        return "$hou:$min"
    }

    //判断事件大小
   //11:14   11:13
    fun contrastTimeSize(time1: String, time2: String): Boolean {
        // Parses both strings as HH:mm and returns true when time1 is the same as or later than
        // time2, so 11:14 against 11:13 gives true; input that cannot be parsed also returns true.
        val df: DateFormat = SimpleDateFormat("HH:mm")
        var dt1: Date? = null
        var dt2: Date? = null
        try {
            dt1 = df.parse(time1)
            dt2 = df.parse(time2)
            return dt1.getTime() >= dt2.getTime()
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return true
    }
fun TimeCompare(date1: String, date2: String): Int {  //时间大小比较

    // Returns 1 when date2 is later than date1 and -1 when it is earlier or equal, so 11:13 then
    // 11:14 gives 1; a parse failure returns 0.
    var  df =  SimpleDateFormat("HH:mm");
    var dt1: Date
    var dt2: Date
    try {
      dt1 = df.parse(date1);
        dt2 = df.parse(date2);
        if (dt2.time > dt1.time) {
            return 1;
        } else  //否则返回-1，解析失败返回0
        {
            return -1;
        }
    } catch ( e:ParseException) {
        e.printStackTrace();
    }
    return 0;
}
    //判断时间随想
    fun contrastTime(time1: String, time2: String): Int {
        // Returns 1 when time1 is later, 0 when the two are equal and -1 when time1 is earlier; a
        // parse failure also returns -1, so it cannot be told apart from an earlier time.
        val df: DateFormat = SimpleDateFormat("HH:mm")
        var dt1: Date? = null
        var dt2: Date? = null
        try {
            dt1 = df.parse(time1)
            dt2 = df.parse(time2)
            return if (dt1.getTime() > dt2.getTime()) {
                1
            } else if (dt1.getTime() >= dt2.getTime()) { //相等
                0
            } else {
                -1
            }
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return -1
    }

    //判断字符串
    fun isString(str: String?): String {
        // Null becomes an empty string.
        return str ?: ""
    }

}
