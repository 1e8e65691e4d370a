/*
 * Shows a scanning screen that reads a QR code from the back camera, or a pasted link, and turns
 * the text into a CueScanResult through CueScan.parse, checked against appOrigin. Accepted results
 * go straight to onResult. Each rejection kind becomes a string resource held in issue, which
 * replaces the camera with a message and a retry button. The body picks one of four states in this
 * order: an open issue, camera allowed (live preview), camera refused (settings shortcut plus
 * paste field), or still waiting for an answer (paste field). CameraQrSurface binds preview and
 * analysis to the lifecycle, and processFrame hands each frame to ML Kit and closes it once
 * decoding ends.
 */
package com.bellavan.cue.ui.scan

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.bellavan.cue.R
import com.bellavan.cue.core.CueScan
import com.bellavan.cue.core.CueScanResult
import com.bellavan.cue.ui.XIcon
import com.bellavan.cue.ui.clickableNoRipple
import com.bellavan.cue.ui.iconButtonLabel
import com.bellavan.cue.ui.theme.CueColors
import com.bellavan.cue.ui.theme.Spacing
import com.bellavan.cue.ui.theme.cardSurface
import okhttp3.HttpUrl

/**
 * Live QR scanner for cue codes / view links. Decodes QR images on-device
 * with ML Kit and routes the payload through [CueScan.parse].
 *
 * Camera permission is requested on entry; denial degrades the section to a
 * manual-paste field instead of a blocking error.
 */
@Composable
fun CueScannerView(
    appOrigin: HttpUrl,
    onResult: (CueScanResult) -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // Seeded from the current grant, so a user who already allowed the camera goes straight to the
    // preview without a dialog.
    var cameraAuthorized by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    // Set only from the permission dialog's answer, which separates an explicit refusal from the
    // starting state where no answer has arrived yet and the waiting text is shown.
    var cameraDenied by remember { mutableStateOf(false) }
    // Holds a resource id rather than text, so the message is resolved with stringResource when
    // drawn; null means there is no problem to show.
    var issue by remember { mutableStateOf<Int?>(null) } // @StringRes
    var manualValue by remember { mutableStateOf("") }
    // Gate for camera payloads: the analyzer can report the same code on many consecutive frames,
    // so only the first is parsed until a rejection opens the gate again.
    var handled by remember { mutableStateOf(false) }

    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        cameraAuthorized = granted
        // A grant also clears an earlier refusal, so the screen leaves the settings branch at
        // once.
        cameraDenied = !granted
    }

    LaunchedEffect(Unit) {
        // Keyed on Unit, so the request runs once when the screen enters composition, not on every
        // recomposition.
        if (!cameraAuthorized) permissionLauncher.launch(Manifest.permission.CAMERA)
    }

    // Rechecks the grant on each resume, so allowing the camera in system settings takes effect
    // when the user returns to this screen.
    val screenLifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(screenLifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                // Only moves towards granted; a grant withdrawn in system settings leaves both
                // flags as they were.
                cameraAuthorized = true
                cameraDenied = false
            }
        }
        screenLifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer when the owner changes or the screen leaves composition stops
        // callbacks from writing to state of a screen that is gone.
        onDispose { screenLifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Local function, so it writes this screen's state directly. Accepted results are passed on
    // without touching handled, so the camera stays gated after a success.
    fun handle(payload: String) {
        when (val scanResult = CueScan.parse(payload, appOrigin)) {
            is CueScanResult.Cast, is CueScanResult.View, is CueScanResult.Live,
            is CueScanResult.AddScreen,
            -> onResult(scanResult)
            // Each rejection stores its message and reopens the camera gate, so a later frame can
            // be parsed once the message is dismissed.
            CueScanResult.DifferentHost -> {
                issue = R.string.scan_different_host
                handled = false
            }
            CueScanResult.NotCueUrl -> {
                issue = R.string.scan_not_cue_link
                handled = false
            }
            CueScanResult.MissingNonce -> {
                issue = R.string.scan_missing_nonce
                handled = false
            }
            CueScanResult.MissingRoom -> {
                issue = R.string.scan_missing_room
                handled = false
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(CueColors.house)
            .padding(Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(Spacing.lg),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(R.string.scan_title),
                color = CueColors.ivory,
                fontSize = 18.sp,
                modifier = Modifier.weight(1f),
            )
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(CueColors.stage)
                    .border(
                        0.5.dp,
                        CueColors.faint.copy(alpha = 0.35f),
                        CircleShape,
                    )
                    .clickableNoRipple { onClose() }
                    .iconButtonLabel(stringResource(R.string.common_close)),
                contentAlignment = Alignment.Center,
            ) {
                XIcon(size = 18.dp, tint = CueColors.ivory)
            }
        }

        // Copied into a local because issue is a delegated var, which the compiler cannot
        // smart-cast to Int.
        val currentIssue = issue
        // Order matters: an open issue hides the camera even while permission is granted, and
        // cameraAuthorized is tested before cameraDenied, so a grant picked up on resume wins over
        // an earlier refusal.
        when {
            currentIssue != null -> {
                ScanIssue(
                    message = stringResource(currentIssue),
                    actionLabel = stringResource(R.string.scan_again),
                    onAction = {
                        issue = null
                        manualValue = ""
                    },
                )
            }
            cameraAuthorized -> {
                Text(
                    text = stringResource(R.string.scan_point_at_code),
                    color = CueColors.dim,
                    fontSize = 14.sp,
                )
                CameraQrSurface(
                    onPayload = { payload ->
                        if (!handled) {
                            // The test and set run together on the main thread, because the
                            // analyzer uses the main executor, so two frames cannot both pass the
                            // gate.
                            handled = true
                            handle(payload)
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(3f / 4f)
                        .clip(RoundedCornerShape(14.dp))
                        .border(
                            0.5.dp,
                            CueColors.faint.copy(alpha = 0.35f),
                            RoundedCornerShape(14.dp),
                        ),
                )
            }
            cameraDenied -> {
                // The settings intent opens this app's own details page, addressed by a "package"
                // URI built from the package name.
                ScanIssue(
                    message = stringResource(R.string.scan_camera_off),
                    actionLabel = stringResource(R.string.scan_open_settings),
                    onAction = {
                        context.startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.packageName, null),
                            ),
                        )
                    },
                )
                // Manual submits go to handle directly, without the handled gate, so each press
                // parses the current text.
                ManualFallback(
                    appOrigin = appOrigin,
                    value = manualValue,
                    onValue = { manualValue = it },
                    onSubmit = { handle(manualValue) },
                )
            }
            else -> {
                Text(
                    text = stringResource(R.string.scan_waiting_camera),
                    color = CueColors.dim,
                    fontSize = 14.sp,
                )
                ManualFallback(
                    appOrigin = appOrigin,
                    value = manualValue,
                    onValue = { manualValue = it },
                    onSubmit = { handle(manualValue) },
                )
            }
        }
    }
}

/**
 * Builds the camera pipeline once the PreviewView exists: preview frames go to the view, analysis
 * frames go to processFrame, and both use cases are bound to the current lifecycle owner and
 * released again when this surface leaves composition.
 */
@Composable
private fun CameraQrSurface(
    onPayload: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // remember keeps one provider future across recompositions, so the bind listener and the
    // dispose block refer to the same provider.
    val providerFuture = remember { ProcessCameraProvider.getInstance(context) }

    AndroidViewCamera(
        modifier = modifier,
        onReady = { previewView ->
            providerFuture.addListener(
                {
                    // The listener runs only after the future has completed, so get() returns the
                    // provider here without waiting.
                    val provider = providerFuture.get()
                    val preview = Preview.Builder().build().also {
                        it.setSurfaceProvider(previewView.surfaceProvider)
                    }
                    // Restricting detection to QR keeps ML Kit from reporting other barcode kinds
                    // as payloads.
                    val scannerOptions = BarcodeScannerOptions.Builder()
                        .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                        .build()
                    val barcodeScanner = BarcodeScanning.getClient(scannerOptions)
                    // KEEP_ONLY_LATEST drops frames that arrive while one is still open, so slow
                    // decoding never builds a backlog.
                    val analysis = ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build()
                    analysis.setAnalyzer(
                        ContextCompat.getMainExecutor(context),
                    ) { imageProxy ->
                        processFrame(barcodeScanner, imageProxy, onPayload)
                    }
                    // Clears use cases already bound to the process-wide provider, such as those
                    // from an earlier instance of this surface, before binding; bindToLifecycle
                    // then starts and stops the camera with lifecycleOwner.
                    provider.unbindAll()
                    provider.bindToLifecycle(
                        lifecycleOwner,
                        CameraSelector.DEFAULT_BACK_CAMERA,
                        preview,
                        analysis,
                    )
                },
                ContextCompat.getMainExecutor(context),
            )
        },
    )

    // Unbinding on dispose releases the camera when this branch disappears, for example when an
    // issue is shown, even though the lifecycle owner stays active; runCatching absorbs a failed
    // future.
    DisposableEffect(Unit) {
        onDispose {
            runCatching { providerFuture.get().unbindAll() }
        }
    }
}

@OptIn(ExperimentalGetImage::class)
private fun processFrame(
    scanner: BarcodeScanner,
    imageProxy: ImageProxy,
    onPayload: (String) -> Unit,
) {
    // The proxy can carry no media image; it is closed anyway, because the analyzer delivers no
    // further frames until the current one is closed.
    val mediaImage = imageProxy.image
    if (mediaImage == null) {
        imageProxy.close()
        return
    }
    val input = InputImage.fromMediaImage(
        mediaImage,
        imageProxy.imageInfo.rotationDegrees,
    )
    // ML Kit reads the media image asynchronously, so closing waits for the complete listener,
    // which runs after both success and failure; a failed decode passes nothing on.
    scanner.process(input)
        .addOnSuccessListener { barcodes ->
            val raw = barcodes.firstOrNull { !it.rawValue.isNullOrEmpty() }?.rawValue
            if (raw != null) onPayload(raw)
        }
        .addOnCompleteListener { imageProxy.close() }
}

/**
 * factory runs only when the view is created, so onReady, and with it the camera binding, runs
 * once per view rather than on each recomposition.
 */
@Composable
private fun AndroidViewCamera(
    modifier: Modifier,
    onReady: (PreviewView) -> Unit,
) {
    AndroidView(
        factory = { ctx ->
            val view = PreviewView(ctx)
            onReady(view)
            view
        },
        modifier = modifier,
    )
}

/**
 * Card with one message and one outlined action button, shared by parse rejections and the camera
 * refusal.
 */
@Composable
private fun ScanIssue(message: String, actionLabel: String, onAction: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .cardSurface()
            .padding(Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        Text(
            text = message,
            color = CueColors.ivory,
            fontSize = 14.sp,
        )
        OutlinedButton(onClick = onAction) {
            Text(text = actionLabel, color = CueColors.prompt)
        }
    }
}

/**
 * Stateless paste field: the caller owns the text and decides what submitting does.
 */
@Composable
private fun ManualFallback(
    appOrigin: HttpUrl,
    value: String,
    onValue: (String) -> Unit,
    onSubmit: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        Text(
            text = stringResource(R.string.scan_or_paste),
            color = CueColors.dim,
            fontSize = 13.sp,
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(CueColors.stage)
                .border(
                    0.5.dp,
                    CueColors.faint.copy(alpha = 0.35f),
                    RoundedCornerShape(12.dp),
                )
                .padding(horizontal = Spacing.md, vertical = Spacing.md),
            contentAlignment = Alignment.TopStart,
        ) {
            if (value.isEmpty()) {
                Text(
                    text = "${appOrigin.scheme}://${appOrigin.host}/view/…",
                    color = CueColors.faint,
                    fontSize = 14.sp,
                )
            }
            BasicTextField(
                value = value,
                onValueChange = onValue,
                textStyle = TextStyle(color = CueColors.ivory, fontSize = 14.sp),
                singleLine = true,
                cursorBrush = SolidColor(CueColors.prompt),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Disabled for blank text, so this button never sends whitespace-only input to handle; the
        // label colour follows the same test.
        OutlinedButton(onClick = onSubmit, enabled = value.isNotBlank()) {
            Text(
                text = stringResource(R.string.scan_use_link),
                color = if (value.isBlank()) CueColors.faint else CueColors.prompt,
            )
        }
        Spacer(Modifier.height(Spacing.xs))
    }
}
