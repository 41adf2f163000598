/*
 * Top-level helpers that screens and services call on a Context: reading and writing flags in the
 * "vh_settings" preferences, building intents and starting foreground services, formatting dates,
 * durations, sizes and spanned text, and reading a video's size, duration and thumbnail. The
 * functions keep no shared in-memory state. They share the "vh_settings" store instead:
 * setDisguiseMode writes the flag that isDisguised and isPrivacyGuarded read, addHint fills the
 * set that isHintShown checks, and savePins writes the string that getPins splits. The quality
 * dialog takes its labels from the index-aligned title and subtitle id arrays.
 */
@file:JvmName("AppUtilsKt")

package app.core

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Typeface
import android.media.MediaMetadataRetriever
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.format.DateFormat
import android.text.style.ForegroundColorSpan
import android.text.style.TextAppearanceSpan
import android.text.style.TypefaceSpan
import android.util.TypedValue
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import app.tasks.FontProvider
import app.vault.VaultFileReader
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.radiobutton.MaterialRadioButton
import com.quameren.android.DownloadService
import com.quameren.android.LockActivity
import com.quameren.android.PinSetupActivity
import com.quameren.android.R
import com.quameren.android.SettingsActivity
import com.quameren.android.VaultService
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.max

/**
 * Indexed by quality code in showAdTierDialog; titleResIds and subtitleResIds must keep the same
 * length and order so one code picks a matching title and subtitle.
 */
@JvmField val titleResIds=intArrayOf(2131886111,2131886109,2131886116,2131886113,2131886107)
@JvmField val subtitleResIds=intArrayOf(2131886112,2131886110,2131886117,2131886114,2131886108)
@JvmField val heightsHigh=intArrayOf(0,1080,720,480)
@JvmField val heightsLow=intArrayOf(0,720,480,360)
@JvmField val delayMillis=longArrayOf(0L,30000L,300000L)

fun Context.startDownloadService(){
	startForegroundService(Intent(this,DownloadService::class.java))
}

/**
 * Keys are checked in order of precedence: an explicit "ad_on" wins, otherwise any nonzero
 * "ad_level" counts as enabled, otherwise "adblock" decides, defaulting to true, so a store with
 * none of these keys reports true.
 */
fun Context.isAdsEnabled(): Boolean{
		val p=getSharedPreferences("vh_settings",0)
		return when{
			"ad_on" in p->p.getBoolean("ad_on",true)
			"ad_level" in p->p.getInt("ad_level",0)!=0
			else->p.getBoolean("adblock",true)
		}
	}

/**
 * A stored "ad_tier" is clamped into 1..4 (a stored 7 becomes 4); otherwise "ad_level" 1, 2 or 3
 * maps to tier 2, 3 or 4; with neither, proxyScope picks 3 when true and 2 when false.
 */
fun Context.adTier(proxyScope: Boolean): Int{
		val p=getSharedPreferences("vh_settings",0)
		if("ad_tier" in p)return p.getInt("ad_tier",2).coerceIn(1,4)
	// Map ad_level values onto tiers
	val legacyLevel=if("ad_level" in p) {
		when (p.getInt("ad_level", 0)) {
			1->2
			2->3
			3->4
			else->0
		}
	} else {
		0
	}
	if (legacyLevel != 0) return legacyLevel
	if (proxyScope) return 3
	return 2
}

/**
 * Enables one entry component before disabling the other, so at no point are both disabled; the
 * flag is also persisted so isDisguised can answer without asking PackageManager.
 */
fun Context.setDisguiseMode(disguised: Boolean){
		val app=applicationContext
		app.setActivityEnabled(if(disguised)".CalculatorEntry" else ".BrowserActivity",true)
		app.setActivityEnabled(if(disguised)".BrowserActivity" else ".CalculatorEntry",false)
		app.getSharedPreferences("vh_settings",0).edit().putBoolean("disguise",disguised).apply()
	}

/**
 * Non-empty parts are joined with a non-breaking space and middle dot, so empty parts leave no
 * doubled separator; ("a", "", "b") gives "a · b". Parts with mono set get the code typeface, and
 * stay plain when that typeface is null.
 */
fun Context.buildFormattedText(vararg parts: TextPart): SpannableStringBuilder{
		val mono=FontProvider.codeTypeface(this,2131296256)
		val result=SpannableStringBuilder()
		parts.filter{it.text.isNotEmpty()}
			.forEach{item->
				if(result.isNotEmpty()) result.append("\u00A0· ")
				val start=result.length
				result.append(item.text)
				if(item.mono&&mono!=null){
					// Apply the mono face to each run of non-whitespace characters
					var pos=start
					while(pos<result.length){
						// Skipping whitespace first keeps spans on words only; for a part "ab cd"
						// appended at start, spans cover start..start+2 and start+3..start+5.
						while(pos<result.length&&result[pos].isWhitespace()) pos++
						val tokenStart=pos
						while(pos<result.length&&!result[pos].isWhitespace()) pos++
						if(pos>tokenStart) result.setSpan(
							TypefaceSpan(mono),tokenStart,pos,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
					}
				}
			}
			return result
	}

/**
 * Returns the text unchanged when the code typeface is null; otherwise every digit run is spanned,
 * so "Up to 1080p" spans only "1080".
 */
fun TextView.applyNumberTypeface(text: String): CharSequence{
	val typeface = FontProvider.codeTypeface(context,2131296256)
		?: return text
	// Keeps the view's current weight, or 400 when it has no typeface, so digits match the
	// surrounding text; the span end is range.last + 1 because the regex range is inclusive while
	// setSpan's end is exclusive.
	val numFace = Typeface.create(typeface, this.typeface?.weight ?: 400, false)
	val spannable = android.text.SpannableStringBuilder(text)
	"\\d+".toRegex().findAll(text).forEach { match ->
		spannable.setSpan(
			android.text.style.TypefaceSpan(numFace),
			match.range.first,
			match.range.last + 1,
			android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
		)
	}
	return spannable
}

/**
 * The year is dropped when the timestamp is in the current calendar year; getBestDateTimePattern
 * lets the locale order the fields, and spaces become non-breaking so the date never wraps.
 */
fun formatDate(ms: Long): String{
	val now=Calendar.getInstance()
	val then=Calendar.getInstance().apply{timeInMillis=ms}
	val thisYear=now.get(Calendar.YEAR)==then.get(Calendar.YEAR)
	val pattern=DateFormat.getBestDateTimePattern(
		Locale.getDefault(),if(thisYear)"MMMd" else"MMMdyyyy")
	val formatter=SimpleDateFormat(pattern,Locale.getDefault())
	val result=formatter.format(Date(ms))
	return result.replace(' ','\u00A0')
	}

fun Context.isDisguised(): Boolean{
		val p=getSharedPreferences("vh_settings",0)
		return p.getBoolean("disguise",false)
}

/**
 * Rounds to whole seconds and shows hours only when nonzero: 3725.4 rounds to 3725, giving h=1,
 * m=2, sec=5 and "1:02:05", while 65 gives "01:05". Zero or negative input returns an empty
 * string.
 */
fun formatDuration(seconds: Double): String{
		if(seconds<=0) return ""
		val s=Math.round(seconds)
		val h=s/3600
		val m=s%3600/60
		val sec=s%60
		return if(h>0)String.format(Locale.US,"%d:%02d:%02d",h,m,sec)
		else String.format(Locale.US,"%02d:%02d",m,sec)
}

fun Context.isHintShown(id: String): Boolean{
		return id in getSharedPreferences("vh_settings",0)
			.getStringSet("hints",emptySet()).orEmpty()
	}

fun Context.pinSetupIntent(next: String? = null): Intent{
		val intent=Intent(this,PinSetupActivity::class.java).putExtra("mode",0)
		if(next!=null)intent.putExtra("next",next)
		return intent
	}

/**
 * Scales to at most 320 px wide, keeping the aspect ratio, with the height computed in Long so the
 * product cannot overflow Int: 1920x1080 becomes 320x180. Both bitmaps are recycled, so callers
 * must not use the input afterwards.
 */
fun bitmapToJpeg(bitmap: android.graphics.Bitmap): ByteArray{
	val maxW=minOf(320,bitmap.width)
	val h=(bitmap.height.toLong()*maxW/bitmap.width.coerceAtLeast(1)).toInt().coerceAtLeast(1)
	val scaled=android.graphics.Bitmap.createScaledBitmap(bitmap,maxW,h,true)
	val baos=ByteArrayOutputStream()
	scaled.compress(android.graphics.Bitmap.CompressFormat.JPEG,70,baos)
	// createScaledBitmap can return the source itself when no scaling is needed; the identity
	// check keeps that object from being recycled twice.
	if(scaled!==bitmap)scaled.recycle()
	bitmap.recycle()
	return baos.toByteArray()
	}

/**
 * Cancellation wins over job kind; otherwise jobId 0 and 1 pick specific messages and any other id
 * the default, each formatted with task.progress.
 */
fun getErrorMessage(context: ContextWrapper, task: TaskState?): String? {
    if (task == null) return null
    return if (task.cancelled) {
        context.getString(R.string.error_cancelled)
    } else {
        when (task.jobId) {
            0 -> context.getString(R.string.error_video, task.progress)
            1 -> context.getString(R.string.error_merge, task.progress)
            else -> context.getString(R.string.error_default, task.progress)
        }
    }
}

/**
 * Only the value, after a non-breaking space, gets the code typeface; it stays plain if that
 * typeface is null.
 */
fun SettingsActivity.buildLabeledText(lbl: String, value: String): SpannableStringBuilder =
			SpannableStringBuilder(lbl).append('\u00A0').also{sp->
				val start=sp.length
				sp.append(value)
				FontProvider.codeTypeface(this@buildLabeledText,2131296256)?.let{mono->sp.setSpan(TypefaceSpan(mono),
					start,sp.length,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)}
			}

fun extractFirstUrl(text: String): String?=Regex("https?://[^\\s\"'<>“”‘’«»]+").find(text)?.value?.let{url->
			// Trim trailing punctuation and unbalanced closing brackets
			var value=url
			while(value.isNotEmpty()){
				when(val last=value.last()){
					'.',',',';',':','!','?','。','，'->value=value.dropLast(1)
					']'->if(value.count{it=='['}<value.count{it==']'}) value=value.dropLast(1) else break
					')'->if(value.count{it=='('}<value.count{it==')'}) value=value.dropLast(1) else break
					else->break
				}
			}
			value
		}

/**
 * Sets the mono flag, so buildFormattedText renders this part in the code typeface.
 */
fun boldItem(text: String) = TextPart(text,true)

/**
 * Any failure yields a zero header with no image; the retriever is released on every path, and
 * errors from that release are swallowed.
 */
fun readVideoMetadata(src: VaultFileReader):ImportHeader{
	val mmr=MediaMetadataRetriever()
	return try{
		mmr.setDataSource(ChunkedMediaSource(src))
		val w=mmr.extractMetadata(METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull()?:0
		val h=mmr.extractMetadata(METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull()?:0
		val dur=mmr.extractMetadata(METADATA_KEY_DURATION)?.toLongOrNull()?:0L
		// A frame is taken only when the width is known; getFrameAtTime expects microseconds, so
		// dur*100 lands a tenth of the way in: 60000 ms gives 6,000,000 µs, the sync frame nearest
		// 6 s.
		val bmp=if(w>0)mmr.getFrameAtTime(dur*100,
			MediaMetadataRetriever.OPTION_CLOSEST_SYNC)else null
		val png=bmp?.let{bitmapToJpeg(it)}
		ImportHeader(dur,png,w,h)
	}catch(e:Exception){ImportHeader(0L,null,0,0)
		}finally{try{mmr.release()}catch(e:Exception){}}
	}

fun lockIntent(ctx: Context): Intent {
return Intent(ctx,LockActivity::class.java).putExtra("next","private")
}

/**
 * Offers codes 0..4 when isVodHlsAvailable and 1..4 otherwise, storing each code as its button's
 * tag and pre-checking the chosen one; codes above 2 get a colored lock suffix for users without
 * access.
 */
fun showAdTierDialog(activity: Activity, title: String, note: String, chosen: Int, isVodHlsAvailable: Boolean, selected: String, onSelect: (Int) -> Unit) {
		val hasVip=LicenseManager.hasAccess(activity)
		val dview=activity.layoutInflater.inflate(R.layout.dialog_quality,null)
		dview.findViewById<TextView>(R.id.quality_summary).run{text=applyNumberTypeface(note)}
		val rgroup=dview.findViewById<RadioGroup>(R.id.radio_quality)
		val primaryColor=MaterialColors.getColor(rgroup,R.attr.colorPrimary)
		val premiumColor=MaterialColors.getColor(rgroup,R.attr.colorPremium)
		val valueAttr=TypedValue()
		activity.theme.resolveAttribute(R.attr.textAppearanceListItem,valueAttr,true)
		for(code in if(isVodHlsAvailable)0..4 else 1..4){
			val v=activity.layoutInflater.inflate(R.layout.quality_option,rgroup,false)as MaterialRadioButton
			// RadioGroup.check works by view id, so each inflated button needs a unique one.
			v.id=View.generateViewId()
			v.tag=code
			// Clamping keeps an index inside the arrays even if codes outgrow them.
			val tIdx=code.coerceIn(0,titleResIds.size-1)
			var con=SpannableStringBuilder(activity.getString(titleResIds[tIdx]))
			if(!hasVip&&code>2){
				val attrStart=con.length
				con.append(activity.getString(R.string.quality_premium_lock))
				con.setSpan(ForegroundColorSpan(premiumColor),attrStart,con.length,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
			}
			con.append('\n')
			val subIdx=code.coerceIn(0,subtitleResIds.size-1)
			val subStart=con.length
			con.append(activity.getString(subtitleResIds[subIdx]))
			con.setSpan(TextAppearanceSpan(activity,valueAttr.resourceId),subStart,con.length,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
			con.setSpan(ForegroundColorSpan(primaryColor),subStart,con.length,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
			v.text=con
			rgroup.addView(v)
			if(code==chosen){rgroup.check(v.id)}
		}
		val alt=MaterialAlertDialogBuilder(activity).run {
		setTitle(title)
		setView(dview)
		setNegativeButton(android.R.string.cancel,null)
		}.create()
		// The listener is attached after the initial check, so pre-selecting the chosen code does
		// not trigger it.
		rgroup.setOnCheckedChangeListener(QualityDialogListener(alt,hasVip,activity,selected,chosen,onSelect))
		if(AppLockManager.isLockRequired(activity)||(activity.getSharedPreferences("vh_settings",0).getBoolean("leave_no_trace",false)&&LicenseManager.hasAccess(activity))){
			AppLockManager.secureWindow(alt)
		}
		alt.show()
		return 
}

/**
 * Pins are one newline-joined string; blank pieces are dropped, so a missing key gives an empty
 * list.
 */
fun getPins(ctx: Context): ArrayList<String>{
		return (ctx.getSharedPreferences("vh_settings",0)
			.getString("pins","")?:"").split("\n").filter{it.isNotBlank()}.toCollection(ArrayList())
}

/**
 * leave_no_trace and app_lock count only with license access; disguise counts alone.
 */
fun Context.isPrivacyGuarded(): Boolean{
	return isDisguised()||(getSharedPreferences("vh_settings",0).getBoolean("leave_no_trace",false)&&LicenseManager.hasAccess(this))||(getSharedPreferences("vh_settings",0).getBoolean("app_lock",false)&&LicenseManager.hasAccess(this))
}

fun plainItem(text: String) = TextPart(text,false)

/**
 * name is appended to the fixed package prefix, so it must begin with a dot, as in
 * ".BrowserActivity"; DONT_KILL_APP keeps the process alive through the change.
 */
fun Context.setActivityEnabled(name: String,enabled: Boolean){
		packageManager.setComponentEnabledSetting(ComponentName(packageName,
			"com.quameren.android$name"),if(enabled)
			PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
			PackageManager.DONT_KILL_APP)
}

fun Context.savePins(list: ArrayList<String>){
		getSharedPreferences("vh_settings",0).edit().putString("pins",list.joinToString("\n")).apply()
}

/**
 * Decimal units: 1_500_000_000 gives "1.5 GB", 25_300_000 gives "25 MB", 2_400_000 gives "2.4 MB",
 * and 400 rounds to 0 but is raised to "1 KB"; zero or negative gives "".
 */
fun formatFileSize(bytes:Long)=when{
		bytes>=1_000_000_000L->
		String.format(Locale.US,"%.1f\u00A0GB",bytes/1_000_000_000.0)
		bytes>=10_000_000L->
		String.format(Locale.US,"%d\u00A0MB",Math.round(bytes/1_000_000.0))
		bytes>=1_000_000L->
		String.format(Locale.US,"%.1f\u00A0MB",bytes/1_000_000.0)
		bytes>0L->
		String.format(Locale.US,"%d\u00A0KB",max(1L,Math.round(bytes/1_000.0)))
		else->""
	}

fun Context.startVaultService(action: String? = null,uri: Uri? = null){
		val i=Intent(this,VaultService::class.java).setAction(action)
	// The read and write grants let the service open the uri under the caller's permission.
	if(uri!=null){i.setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)}
		startForegroundService(i)
}

/**
 * Returns false if the id was already recorded; writes a new set instead of changing the one
 * getStringSet returned, which must not be modified.
 */
fun Context.addHint(id: String): Boolean{
		val p=getSharedPreferences("vh_settings",0)
	val current=p.getStringSet("hints",emptySet()).orEmpty()
	if(id in current)return false
	p.edit().putStringSet("hints",current+id).apply()
	return true
	}
