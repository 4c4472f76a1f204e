package net.landalor.videoproof

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface

import kotlin.math.ceil
import kotlin.math.min

// Renders the overlay (bottom-left score block, optional top-right logo and chip stack)
// into a bitmap of the requested size. Text sizes, padding and corner radius all derive
// from the bitmap size.
class OverlayBitmapRenderer {
  // Inputs are set from other threads and read while rendering, hence @Volatile.
  @Volatile private var model: OverlayModel? = null
  @Volatile private var logo: Bitmap? = null
  @Volatile private var offsetX: Float = 0f
  @Volatile private var offsetY: Float = 0f
  @Volatile private var offsetBottom: Float = 0f

  // Render cache: last produced bitmap + the inputs it was rendered from.
  private var lastModel: OverlayModel? = null
  private var lastLogo: Bitmap? = null
  private var cachedBitmap: Bitmap? = null
  private var lastOffsetX: Float = 0f
  private var lastOffsetY: Float = 0f
  private var lastOffsetBottom: Float = 0f
  private var lastCaption: String = ""
  private var lastLabel: String = ""

  @Volatile private var caption: String = ""
  @Volatile private var label: String = ""

  fun setCaption(caption: String) {
    this.caption = caption
  }

  fun setModel(model: OverlayModel?) {
    this.model = model
  }

  fun setOffsetX(offsetX: Float) {
    this.offsetX = offsetX
  }

  fun setOffsetY(offsetY: Float) {
    this.offsetY = offsetY
  }

  fun setOffsetBottom(offsetBottom: Float) {
    this.offsetBottom = offsetBottom
  }

  fun setLabel(label: String) {
    this.label = label
  }

  fun setLogo(logo: Bitmap?) {
    this.logo = logo
  }

  // Returns null while no model is set. Returns the cached bitmap if the inputs haven't
  // changed since the last render, otherwise renders a new ARGB_8888 bitmap and caches it.
  @Synchronized
  fun render(width: Int, height: Int): Bitmap? {
    val currentModel = model ?: return null
    // Read once, before rendering: an input set while rendering then differs from what is cached.
    val currentLogo = logo
    val currentOffsetX = offsetX
    val currentOffsetY = offsetY
    val currentOffsetBottom = offsetBottom
    val currentCaption = caption
    val currentLabel = label
    val cached = cachedBitmap
    // Model and logo are compared by reference, so setting an equal but new model instance forces
    // a new render.
    if (cached != null &&
        lastModel === currentModel &&
        lastLogo === currentLogo &&
        cached.width == width &&
        cached.height == height &&
        lastOffsetX == currentOffsetX &&
        lastOffsetY == currentOffsetY &&
        lastOffsetBottom == currentOffsetBottom &&
        lastCaption == currentCaption &&
        lastLabel == currentLabel) {
      // Callers get the same bitmap instance until one of the checked inputs changes.
      return cached
    }
    val bitmap = renderBitmap(currentModel, width, height)
    cachedBitmap = bitmap
    lastModel = currentModel
    lastLogo = currentLogo
    lastOffsetX = currentOffsetX
    lastOffsetY = currentOffsetY
    lastOffsetBottom = currentOffsetBottom
    lastCaption = currentCaption
    lastLabel = currentLabel
    return bitmap
  }

  // Block sizes scale with the bitmap: one layout unit is 1/100 of the shorter side.
  private fun renderBitmap(model: OverlayModel, width: Int, height: Int): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)

    // One layout unit is 1% of the shorter side. At 1280x720 it is 7.2, so margin is 25.2, radius
    // is 15.84, pad is 6.48 and gap is 4.32.
    val unit = min(width, height) / 100f

    // Corner radius and inner padding of the panels.
    val radius = unit * 2.2f
    // Half the accent bar width.
    val pad = unit * 0.9f
    val gap = unit * 0.6f
    val margin = unit * 3.5f

    val screenW = width.toFloat()
    val screenH = height.toFloat()
    val logoTop = margin
    // offsetX shifts the bottom-left block right, offsetBottom lifts it, offsetY moves
    // the top-right chip stack down (all as fractions of the bitmap size).
    val leftEdge = margin + offsetX * screenW
    // With height 720 and offsetBottom 0.1, bottomEdge is 720 - (25.2 + 72) = 622.8.
    val bottomEdge = screenH - (margin + offsetBottom * screenH)

    val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(0x94, 0, 0, 0) }

    val bold = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    val black = Typeface.create("sans-serif-black", Typeface.NORMAL)
    val medium = Typeface.create("sans-serif-medium", Typeface.NORMAL)

    // Logo in the top-right corner (optional); the chip stack starts below it.
    val logoBitmap = logo
    // The chip stack starts at offsetY of the height plus the margin. With a logo, it starts at
    // least 1.5 units below the logo.
    var chipTop = offsetY * screenH + margin
    // The height check keeps the width calculation from dividing by zero.
    if (logoBitmap != null && logoBitmap.height > 0) {
      val logoH = 4.2f * unit
      // Keeps the logo's aspect ratio. At 7.2 units, logoH is 30.24, so a 200x100 logo becomes
      // 60.48 wide.
      val logoW = logoBitmap.width * logoH / logoBitmap.height
      val right = screenW - margin
      val logoRect = RectF(right - logoW, logoTop, right, logoTop + logoH)
      chipTop = maxOf(chipTop, logoRect.bottom + 1.5f * unit)
      val logoPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply { alpha = 0xD9 }
      canvas.drawBitmap(logoBitmap, null, logoRect, logoPaint)
    }

    // Bottom-left block: kicker, title, badge, headline, subtitle and caption, left-aligned.
    // Built as lines first, then drawn onto a panel of exactly their size.
    val lines = ArrayList<Line>()
    if (model.kicker.isNotEmpty()) {
      lines.add(Line(model.kicker.uppercase(), paint(2.9f * unit, Color.argb(0xCC, 0xFF, 0xFF, 0xFF), bold)
          .apply { letterSpacing = 0.05f }))
    }
    if (model.title.isNotEmpty()) {
      lines.add(Line(model.title, paint(3.8f * unit, Color.WHITE, bold)))
    }
    if (model.badge.isNotEmpty()) {
      lines.add(Line(model.badge.uppercase(), paint(3.2f * unit, model.accentColor, bold)
          .apply { letterSpacing = 0.05f }))
    }
    // The headline is always added, even when empty. So lines is never empty, and maxOf below
    // cannot throw.
    lines.add(Line(model.headline, paint(12.0f * unit, Color.WHITE, black, true)))
    if (model.subtitle.isNotEmpty()) {
      lines.add(Line(model.subtitle, paint(3.1f * unit, Color.argb(0xE1, 0xFF, 0xFF, 0xFF), medium)))
    }
    if (caption.isNotEmpty()) {
      lines.add(Line(caption, paint(2.3f * unit, Color.argb(0x99, 0xFF, 0xFF, 0xFF), medium)))
    }

    val textW = ceil(lines.maxOf { it.width }).toFloat()
    // Each line height is rounded up and gaps go only between lines. Three lines of 20.4, 30.1 and
    // 15.0 give 21 + 31 + 15 + 2 * gap.
    val textH = lines.sumOf { ceil(it.lineHeight).toDouble() }.toFloat() + gap * (lines.size - 1)

    // The panel is anchored to the bottom edge and grows upwards.
    val top = bottomEdge - textH - 2 * radius
    // The extra pad makes room for the accent bar. Text starts at pad + radius from the left edge,
    // which clears the 2 * pad bar because radius > pad. The right padding is radius.
    val block = RectF(leftEdge, top, leftEdge + textW + 2 * radius + pad, bottomEdge)
    canvas.drawRoundRect(block, radius, radius, backgroundPaint)

    // Accent bar along the left edge of the block, full block height.
    run {
      val bar = Path()
      val barRect = RectF(block.left, block.top, block.left + pad * 2f, block.bottom)
      // Left corners rounded (top-left and bottom-left), right corners square.
      bar.addRoundRect(
          barRect,
          floatArrayOf(radius, radius, 0f, 0f, 0f, 0f, radius, radius),
          Path.Direction.CW)
      val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = model.accentColor }
      canvas.drawPath(bar, barPaint)
    }

    // ty is the top of the current line. Adding the baseline (minus ascent) gives the y that
    // drawText expects.
    var ty = block.top + radius
    lines.forEach { line ->
      canvas.drawText(line.text, block.left + pad + radius, ty + line.baseline, line.paint)
      ty += ceil(line.lineHeight) + gap
    }

    // Top-right stack: a header line plus the last chips, right-aligned.
    // Right edge mirrors the left block's left edge.
    if (model.chips.isNotEmpty()) {
      val maxShown = 6
      val hidden = maxOf(0, model.chips.size - maxShown)
      // Only the last six chips are shown. With 9 chips, chips 4 to 9 are drawn and the header
      // reads "LABEL  +3".
      val shown = model.chips.takeLast(maxShown)
      val head = label.uppercase() + (if (hidden > 0) "  +$hidden" else "")
      // Measure the column from the same lines that are then drawn.
      val chipLines = ArrayList<Line>().apply {
        add(Line(head, paint(2.6f * unit, model.accentColor, bold)
            .apply { letterSpacing = 0.05f }))
        shown.forEach { add(Line(it, paint(3.3f * unit, Color.WHITE, medium, true))) }
      }
      val chipTextW = ceil(chipLines.maxOf { it.width }).toFloat()
      val chipTextH = chipLines.sumOf { ceil(it.lineHeight).toDouble() }.toFloat() + gap * (chipLines.size - 1)
      // Because the right edge mirrors leftEdge, offsetX also pulls the chip stack in from the
      // right.
      val chipRight = screenW - leftEdge
      val chipBlock = RectF(
          chipRight - chipTextW - 2 * radius,
          chipTop,
          chipRight,
          chipTop + chipTextH + 2 * radius)
      // Drop the whole stack if it would reach into the bottom-left block.
      if (chipBlock.bottom < top - margin) {
        // Skipped entirely, header included, unless the stack ends more than one margin above the
        // score block.
        canvas.drawRoundRect(chipBlock, radius, radius, backgroundPaint)
        var ly = chipBlock.top + radius
        chipLines.forEach { line ->
          canvas.drawText(line.text, chipBlock.right - radius - line.width, ly + line.baseline, line.paint)
          ly += ceil(line.lineHeight) + gap
        }
      }
    }

    return bitmap
  }

  private fun paint(size: Float, color: Int, typeface: Typeface, tabular: Boolean = false) =
      Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = size
        this.color = color
        this.typeface = typeface
        // "tnum" selects tabular figures, so changing digits keep a constant width and don't make
        // the text shift.
        if (tabular) fontFeatureSettings = "tnum"
      }

  private data class Line(val text: String, val paint: Paint) {
    /**
     * Measured on every access. Width, lineHeight and baseline always reflect the paint's current
     * size, typeface and spacing.
     */
    val width: Float get() = paint.measureText(text)
    val lineHeight: Float
      get() {
        val metrics = paint.fontMetrics
        // Ascent is negative. For example, ascent -28 and descent 7 give a line height of 35.
        return metrics.descent - metrics.ascent
      }
    val baseline: Float get() = -paint.fontMetrics.ascent
  }
}
