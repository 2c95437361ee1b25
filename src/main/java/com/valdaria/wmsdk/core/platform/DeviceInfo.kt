/*
 * Gathers device, OS, carrier, network and app details once, at construction, and serializes them
 * in two forms: a JSON-shaped string and a semicolon-separated parameter string. The init block
 * fills most fields from Build, the Context, a UUID persisted in shared preferences and
 * RootChecker. Language is never stored: it is read live from CoreManager on every access. The
 * init block does not set mcc, mnc or pushToken, so they start empty.
 */
package com.valdaria.wmsdk.core.platform

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.CellInfoGsm
import android.telephony.TelephonyManager

import androidx.core.app.ActivityCompat

import com.valdaria.wmsdk.core.base.CoreManager
import com.valdaria.wmsdk.core.log.LogManager

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.Locale
import java.util.UUID

/**
 * 단말 관련 정보를 수집하여 모아둔 데이터.
 */
class DeviceInfo(context: Context) {

    var uuid: String = ""
    var os: String = ""
    var osVersion: String = ""
    var deviceModel: String = ""
    var carrier: String = ""
    var ip: String = ""
    var mcc: String = ""
    var mnc: String = ""
    var sdkVersion: String = ""
    /**
     * Reads CoreManager's language on each access and logs every read. The setter discards its
     * value, so assigning language has no effect.
     */
    var language: String
        get() {
            LogManager.getInstance().pushLog("DeviceInfo.getLanguage(): ${CoreManager.getInstance().language}")
            return CoreManager.getInstance().language
        }
        set(value) {}

    var locale: String = ""
    var platformType: Int = 1
    var pushToken = ""
    var appId: String = ""
    /**
     * Holds 1 when RootChecker reports a rooted device and 0 otherwise. Both serializations write
     * it as a bare number.
     */
    var rooting = 0

    init {
        this.os = "Android"
        this.osVersion = Build.VERSION.RELEASE
        this.uuid = getUuidString()
        this.deviceModel = getDeviceName()
        this.carrier = getCarrierName(context)

        // Locale.toString joins language and country with an underscore, for example "en_US".
        this.locale = context.resources.configuration.locale.toString()

        this.ip = getIpAddress()
        this.sdkVersion = CoreManager.getInstance().version
        this.appId = context.packageName

        // The root check runs on every construction of DeviceInfo, not once per process.
        val isRooted = RootChecker(context).isDeviceRooted()
        this.rooting = if (isRooted) 1 else 0
    }

    /**
     * Returns the UUID stored under key "uuid" in private shared preferences, saving a fresh
     * random one when none is stored. Without a CoreManager context, each call returns a new
     * random UUID, so the value is stable only once that context exists.
     */
    private fun getUuidString(): String {
        val uuidStr: String = UUID.randomUUID().toString()
        LogManager.getInstance().pushLog("[getUuidString] uuid : $uuidStr")
        val context = CoreManager.getInstance().context ?: return uuidStr

        val spUuid = context.getSharedPreferences("com.valdaria.wmsdk", Context.MODE_PRIVATE)
        val cachedUuid = spUuid.getString("uuid", "")
        return if (cachedUuid.isNullOrEmpty()) {
            spUuid.edit().putString("uuid", uuidStr).apply()
            LogManager.getInstance().pushLog("[getUuidString] updated an uuid : ${uuidStr}")
            uuidStr
        } else {
            LogManager.getInstance().pushLog("[getUuidString] uuid(cached) : $cachedUuid")
            cachedUuid
        }
    }

    /**
     * Avoids repeating the maker when the model already begins with it, ignoring case.
     * Manufacturer "hx" with model "Hx 10" gives "Hx 10"; with model "Z5" it gives "Hx Z5".
     */
    private fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        return if (model.lowercase(Locale.getDefault()).startsWith(manufacturer.lowercase(Locale.getDefault()))) {
            capitalize(model)
        } else {
            capitalize(manufacturer) + " " + model
        }
    }

    /**
     * Upper-cases only the first character and leaves the rest as is. Null or empty input yields
     * "".
     */
    private fun capitalize(str: String?): String {
        if (str == null || str.isEmpty()) {
            return ""
        }
        val first = str[0]
        return if (first.isUpperCase()) {
            str
        } else {
            first.uppercaseChar().toString() + str.substring(1)
        }
    }

    /**
     * An empty SIM operator name is reported as "wifi". Otherwise the name is URL-encoded as
     * UTF-8, so a space becomes '+' before the value goes into the serialized strings.
     */
    private fun getCarrierName(context: Context): String {
        val tmManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val carrierName = tmManager.simOperatorName

        if (carrierName.isEmpty())
            return "wifi"
        else
            return URLEncoder.encode(carrierName, "utf-8")
    }

    /**
     * Returns "" unless ACCESS_FINE_LOCATION is granted. Otherwise it takes the MCC of the first
     * GSM cell, using mccString on API 28 and above, and returns "" when no GSM cell is found.
     */
    private fun getMcc(context: Context): String {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return ""
        }
        for(cell in telephonyManager.allCellInfo) {
            if (cell is CellInfoGsm) {
                return if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    cell.cellIdentity.mccString.toString()
                }else {
                    cell.cellIdentity.mcc.toString()
                }
            }
        }

        return ""
    }

    /**
     * Drops the first three characters of networkOperator and parses the rest, which strips
     * leading zeros: "45005" gives "05" and then "5". A remainder that is not a number makes
     * parseInt throw.
     */
    private fun getMnc(context: Context): String {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val networkOperator = telephonyManager.networkOperator

        if (networkOperator != null) {
            val mnc = networkOperator.substring(3)
            return Integer.parseInt(mnc).toString()
        }
        return ""
    }

    /**
     * Walks every interface and address, skipping loopback ones, and keeps the last IPv4 address
     * seen. The result therefore depends on enumeration order, and it is "" when no such address
     * exists.
     */
    private fun getIpAddress(): String {
        var ip = ""
        val en = NetworkInterface.getNetworkInterfaces()
        while (en.hasMoreElements()) {
            val intf = en.nextElement()
            val enumIpAddr = intf.inetAddresses
            while (enumIpAddr.hasMoreElements()) {
                val inetAddress = enumIpAddr.nextElement()
                if (!inetAddress.isLoopbackAddress) {
                    val sAddr = inetAddress.hostAddress
                    val isIPv4: Boolean = isIPv4Address(sAddr)

                    if (isIPv4) {
                        ip = inetAddress.hostAddress
                    }
                }
            }
        }
        return ip
    }

    /**
     * Parses the textual address again and checks its type. An empty string, or one that raises
     * UnknownHostException, counts as not IPv4.
     */
    private fun isIPv4Address(ipAddress: String): Boolean {
        var isIPv4 = false
        if (ipAddress.isNotEmpty()) {
            try {
                val inetAddress = InetAddress.getByName(ipAddress)
                isIPv4 = inetAddress is Inet4Address
            } catch (e: UnknownHostException) {
                // 잘못된 주소인 경우 예외 발생
            }
        }
        return isIPv4
    }

    /**
     * Values are spliced in as is. rooting and platformType are unquoted numbers, the app id key
     * is "app_id", and locale is not included.
     */
    override fun toString(): String {
        return "{ \"uuid\": \"$uuid\"," +
                    "\"os\": \"$os\"," +
                    "\"osVersion\": \"$osVersion\"," +
                    "\"deviceModel\": \"$deviceModel\"," +
                    "\"rooting\": $rooting," +
                    "\"carrier\": \"$carrier\"," +
                    "\"ip\": \"$ip\"," +
                    "\"mcc\": \"$mcc\"," +
                    "\"mnc\": \"$mnc\"," +
                    "\"sdkVersion\": \"$sdkVersion\"," +
                    "\"language\": \"$language\"," +
                    "\"platformType\": $platformType," +
                    "\"pushToken\": \"$pushToken\"," +
                    "\"app_id\": \"$appId\"" +
                "}"
    }

    /**
     * Appends "key=value; " for each non-empty field in a fixed order and always ends with
     * rooting, with no trailing separator. For example, if only uuid "u1" is set and rooting is 0,
     * the result is "uuid=u1; rooting=0". mcc, mnc, platformType and pushToken are never included.
     */
    fun toParameters(): String {
        var str = ""
        if (uuid.isNotEmpty())              str += "uuid=$uuid; "
        if (os.isNotEmpty())                str += "os=$os; "
        if (osVersion.isNotEmpty())         str += "os-version=$osVersion; "
        if (language.isNotEmpty())          str += "language=$language; "
        if (deviceModel.isNotEmpty())       str += "device=$deviceModel; "
        if (carrier.isNotEmpty())           str += "carrier=$carrier; "
        if (locale.isNotEmpty())            str += "locale=$locale; "
        if (sdkVersion.isNotEmpty())        str += "sdk-version=$sdkVersion; "
        if (appId.isNotEmpty())             str += "app_id=$appId; "
        if (ip.isNotEmpty())                str += "client-ip=$ip; "

        str += "rooting=$rooting"
        return str
    }
}
