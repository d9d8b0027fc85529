/*
 * Shows the driver's balance, score, rating, settlement text and photo, and keeps them current
 * from the code 44 and 45 messages passed to handleCommand. Taps on balance, score and rating send
 * ServiceBus commands. A photo change runs from the source dialog through PhotoSourceListener to
 * onActivityResult, which builds a Picasso request that ImageLoadTask resolves off the main
 * thread. uploadPhoto stores a bitmap in the temp file named by tmpPhotoName and uploads it.
 * Server replies reach onResponse or onError, are matched by request id and posted to handler, so
 * the task classes touch views only on handler's thread.
 */
package ru.calbeto.taxi.driver.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import ru.calbeto.event.MessageListener;
import ru.calbeto.event.ScheduledTask;
import ru.calbeto.event.TaskScheduler;
import ru.calbeto.tasks.messages.Message2;
import ru.calbeto.http.request.ApiClient;
import ru.calbeto.http.request.HttpRequest;
import ru.calbeto.http.request.IdGenerator;
import ru.calbeto.http.request.ResponseListener;
import ru.calbeto.taxi.driver.ServerConfig;
import ru.calbeto.taxi.driver.app.ClientInfo;
import ru.calbeto.taxi.driver.app.DriverStatus;
import ru.calbeto.taxi.driver.app.ResultCallback;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;
import ru.calbeto.taxi.driver.photo.PhotoUrls;
import ru.calbeto.taxi.driver.photo.upload.FileUploadRequest;
import ru.calbeto.taxi.driver.service.ServiceBus;
import ru.calbeto.taxi.driver.ui.ItemListView;
import ru.calbeto.taxi.driver.ui.OrderListener;
import ru.calbeto.taxi.driver.ui.adapter.TextListAdapter;
import ru.calbeto.taxi.driver.ui.controls.ImgButton;
import ru.calbeto.taxi.driver.util.CameraLauncher;
import ru.calbeto.taxi.driver.util.DialogUtil;
import ru.calbeto.taxi.driver.util.ErrorLog;
import ru.calbeto.taxi.driver.util.FileStorage;
import ru.calbeto.taxi.driver.util.FormatUtils;
import ru.calbeto.taxi.driver.util.Logger;

public class DriverInfoFragment extends CommandFragment implements ResponseListener {
    Context context;
    /**
     * Created in onCreateView. Every response task and ImageLoadTask posts through it, so it has
     * to exist before any photo request is sent.
     */
    Handler handler;

    View rootView,scoreCaptionView,scoreView;
    TextView noPhotoText, ratingText, settlementsText, balanceText,scoreText;
    ImageView photoView;
    /**
     * Holds the task registered by the latest onCreateView, so the next onCreateView can
     * unregister it before registering a new one.
     */
    ScheduledTask refreshTask;
    /**
     * Names the temporary file in app storage that uploadPhoto writes. PhotoResponseTask and code
     * 45 in handleCommand read it back after the server answers.
     */
    final String tmpPhotoName = "driver_photo_tmp";
    File photoFile;
    /**
     * Id of the outstanding photo download; 0 means none has been started. onResponse and onError
     * compare incoming ids against it and against setPhotoRequestId.
     */
    long loadPhotoRequestId = 0;
    /**
     * Set when the fragment is destroyed; RefreshTimerCallback then reports done and the scheduler
     * drops it.
     */
    boolean done = false;

    public DriverInfoFragment(ItemListView lv, MessageListener ml, ResultCallback callback, OrderListener ol) {
        super(lv, ml, callback, ol);
    }

    /**
     * Each request method sends one ServiceBus command. A failure is logged and its message shown
     * through messenger rather than thrown back to the click listener.
     */
    final void requestRatingInfo() {
        try {
            ServiceBus.getInstance().sendCommand(40);
        } catch (Exception e) {
            Logger.logException(e);
            messenger.onError(e.getMessage());
        }

    }

    final void requestScoreInfo(){

        try {
            ServiceBus.getInstance().sendCommand(39);
        } catch (Exception e) {
            Logger.logException(e);
            messenger.onError(e.getMessage());
        }
    }

    /**
     * Both BalanceClickListener and BalanceCaptionClickListener call this, so tapping the value or
     * its caption sends the same command 38.
     */
    final void requestBalanceInfo() {
        try {
            ServiceBus.getInstance().sendCommand(38);
        } catch (Exception e) {
            Logger.logException(e);
            messenger.onError(e.getMessage());
        }
    }

    /**
     * The photo can be changed only when ServerConfig.notifyOnChange is set and a server port is
     * configured. Otherwise no dialog opens.
     */
    final void onPhotoClick() {
        try {
            // Because of the short-circuit, checkPhotoServerReady and the error it reports run
            // only when notifyOnChange is set.
            if (!ServerConfig.notifyOnChange || !checkPhotoServerReady()) return;

            showPhotoSourceDialog();
        } catch (Exception e) {
            ErrorLog.log(getString(R.string.error__driver_info__on_click_no_photo), e);
        }
    }

    /**
     * Only the port is checked, not the host. An empty port both returns false and shows an error,
     * so callers need not report it again.
     */
    private boolean checkPhotoServerReady() {
        boolean res = true;
        if (FormatUtils.isEmpty(ServerConfig.serverPort)) {
            res = false;
            messenger.onError(getString(R.string.error__driver_photo_server_not_ready));
        }

        return res;
    }

    /**
     * The order of the items matters: camera is position 0 and gallery position 1, and
     * PhotoSourceListener maps them back by index. The checked item -1 leaves no entry
     * preselected.
     */
    private void showPhotoSourceDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        List<String> sourceItems = new Vector<String>();
        sourceItems.add(getString(R.string.image_source__camera));
        sourceItems.add(getString(R.string.image_source__gallery));

        builder.setSingleChoiceItems(new TextListAdapter(getActivity(), sourceItems), -1, dialogListener);
        builder.setNegativeButton(R.string.command_cancel, dialogListener);

        AlertDialog dialog = builder.create();
        dialog.show();

        DialogUtil.setButtonSizes(getActivity(), dialog, true, true);
    }

    /**
     * One listener handles both list taps and the Cancel button, and tells them apart by the which
     * argument.
     */
    DialogInterface.OnClickListener dialogListener = new PhotoSourceListener(this);

    /**
     * Picasso's RequestCreator.get() blocks and may not be called on the main thread, so each load
     * runs on a new plain thread. Threads are neither reused nor joined.
     */
    private void loadImageAsync(com.squareup.picasso.RequestCreator req) {
        Runnable task = new ImageLoadTask(this,req);
        Thread thread = new Thread(task);
        thread.start();
    }

    /**
     * Id of the outstanding photo upload, 0 until the first upload. It is matched in onResponse
     * and onError the same way as loadPhotoRequestId.
     */
    long setPhotoRequestId = 0;

    /**
     * Replaces any earlier upload: the previous request is cancelled, the temp file is rewritten
     * with the new bitmap, and a fresh id is taken before the request is built, so replies
     * carrying the old id no longer match.
     */
    void uploadPhoto(final Bitmap bitmap) {
        if (setPhotoRequestId != 0)
        {
            ApiClient.cancelRequest(setPhotoRequestId);
        }
        stopActivityLoading();
        try {
            photoFile = getActivity().getFileStreamPath(tmpPhotoName);
            if (photoFile.exists()) {
                photoFile.delete();
            }
            CameraLauncher.saveBitmap(bitmap, photoFile.getAbsolutePath(), false);
            setPhotoRequestId = IdGenerator.nextId();

            // The upload URL comes from the server host, port and guid, and the fragment itself
            // receives the reply.
            FileUploadRequest request = new FileUploadRequest(setPhotoRequestId,
                    PhotoUrls.photoUrl(ServerConfig.serverHost, ServerConfig.serverPort,
                            ServerConfig.getInstance().guid),this,photoFile.getAbsolutePath());

            ApiClient.enqueue(request);

        } catch (Exception e)
        {  try {
            // finishActivityLoading sits in a try with the log call in finally, so the error is
            // logged even if ending the loading state throws.
            finishActivityLoading();
        }
        finally{
            ErrorLog.log(getString(R.string.error__set_driver_photo_prepare), e);
        }
        }
    }

    /**
     * Any earlier download is cancelled before the server check, so a stale request is dropped
     * even when no new one can be sent.
     */
    private void requestPhoto(String photoUrl) {
        if (loadPhotoRequestId != 0)
        {
            ApiClient.cancelRequest(loadPhotoRequestId);
        }
        boolean res = checkPhotoServerReady();
        if (!res) return;

        stopActivityLoading();
        try {

            loadPhotoRequestId = IdGenerator.nextId();

            // The URL is built from ServerConfig host, port and guid.
            HttpRequest request = new HttpRequest(loadPhotoRequestId,PhotoUrls.loadPhotoUrl(ServerConfig.serverHost, ServerConfig.serverPort,
                    ServerConfig.getInstance().guid),this);
            // The reply is handled as bytes: PhotoBytesTask takes it with getResponseBytes.
            request.binary=true;
            ApiClient.enqueue(request);

        } catch (Exception e)
        {  finishActivityLoading();
            // If building or enqueueing the request fails, the loading state ends and the error is
            // logged; no retry follows.
            ErrorLog.log(getString(R.string.error__driver_photo_prepare_loading), e);
        }
    }


    /**
     * A null bitmap, which BitmapFactory returns when a file cannot be decoded, swaps the image
     * for the no-photo text. Errors from the views are only logged.
     */
    void showPhoto(Bitmap bitmap) {
        try {
            if (bitmap == null) {
                photoView.setVisibility(View.GONE);
                noPhotoText.setVisibility(View.VISIBLE);
            } else {
                photoView.setVisibility(View.VISIBLE);
                noPhotoText.setVisibility(View.GONE);
                photoView.setImageBitmap(bitmap);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    final void requestUpdate() {
        ServiceBus.getInstance().requestUpdate();
    }

    /**
     * True once uploadPhoto has assigned photoFile; nothing in this class sets it back to null.
     */
    @Override
    public boolean shouldDefer(){
        return photoFile!=null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logDebug("FragmentDriverInfo: onCreateView()");

        // Created before requestPhoto may run below, since replies to that request are posted to
        // it.
        handler = new Handler();

        rootView = inflater.inflate(R.layout.driver_info, container, false);

        noPhotoText = (TextView) rootView.findViewById(R.id.tvDriverInfo_NoPhoto);

        //balance
        balanceText = (TextView) rootView.findViewById(R.id.tvDriverInfo_BalanceValue);
        // Starting values come from ServerConfig. Command 44 in handleCommand later overwrites
        // them from DriverStatus.
        balanceText.setText("" + ServerConfig.getInstance().balance);
        // score
        scoreCaptionView=rootView.findViewById(R.id.tvDriverInfo_ScoreCaption);
        scoreView=rootView.findViewById(R.id.score);
        scoreText = (TextView) rootView.findViewById(R.id.tvDriverInfo_ScoreValue);
        boolean showScore=ServerConfig.getInstance().scoreEnabled;
        if(showScore){
            scoreText.setText(FormatUtils.formatNumberCompact(ServerConfig.getInstance().score,1));
            scoreCaptionView.setVisibility(View.VISIBLE);
            scoreView.setVisibility(View.VISIBLE);

        }
        else{
            scoreCaptionView.setVisibility(View.GONE);
            scoreView.setVisibility(View.GONE);
        }

        ratingText = (TextView) rootView.findViewById(R.id.tvDriverInfo_Rating);
        // The rating value and its slash appear only with ServerConfig.debugLogging. The caption
        // below switches between rating and settlement text to match.
        if(!ServerConfig.debugLogging){
            ratingText.setVisibility(View.GONE);
            View slash = rootView.findViewById(R.id.tvDriverInfo_RatingSlash);
            slash.setVisibility(View.GONE);
        }
        else
            ratingText.setText("" + ServerConfig.getInstance().rating);

        TextView ratingCaptionText = (TextView) rootView.findViewById(R.id.tvDriverInfo_RatingCaption);
        int caption = ServerConfig.debugLogging ? R.string.driver_info__rating_caption : R.string.driver_info__settlement_caption;
        ratingCaptionText.setText(caption);
        settlementsText = (TextView) rootView.findViewById(R.id.tvDriverInfo_Settlements);
        settlementsText.setText(ServerConfig.getInstance().settlementsText);
        photoView = (ImageView) rootView.findViewById(R.id.ivDriverInfo_Photo);

        // The value and caption rows each get their own listener object. For balance, both
        // listeners call requestBalanceInfo.
        rootView.findViewById(R.id.balance).setOnClickListener(new BalanceClickListener(this));
        rootView.findViewById(R.id.score).setOnClickListener(new ScoreClickListener(this));
        rootView.findViewById(R.id.rating).setOnClickListener(new RatingClickListener(this));

        rootView.findViewById(R.id.tvDriverInfo_BalanceCaption).setOnClickListener(new BalanceCaptionClickListener(this));
        rootView.findViewById(R.id.tvDriverInfo_ScoreCaption).setOnClickListener(new ScoreCaptionClickListener(this));
        rootView.findViewById(R.id.tvDriverInfo_RatingCaption).setOnClickListener(new RatingCaptionClickListener(this));

        noPhotoText.setOnClickListener(new NoPhotoClickListener(this));
        photoView.setOnClickListener(new PhotoClickListener(this));
        context = getActivity();
        bindViews(rootView);

        // photoFileName names the stored photo file. A local copy is shown directly; a missing file
        // is downloaded from the server.
        if (!FormatUtils.isEmpty(ServerConfig.getInstance().photoFileName)) {
            File localFile = getActivity().getFileStreamPath(ServerConfig.getInstance().photoFileName);
            if (localFile.exists()) {
                // If the stored file cannot be decoded, decodeFile returns null and showPhoto
                // shows the no-photo text.
                showPhoto(BitmapFactory.decodeFile(localFile.getAbsolutePath()));
            } else {
                //try to download
                requestPhoto(ServerConfig.getInstance().photoFileName);
            }
        }


        // Periodic refresh is registered only when refreshSeconds is positive.
        // A view made again drops the task of the view before it.
        TaskScheduler.getInstance().unregister(refreshTask);
        if (ServerConfig.getInstance().refreshSeconds > 0) {
            refreshTask = new RefreshTimerCallback(this);
            TaskScheduler.getInstance().register(refreshTask);
        }

        return rootView;
    }

    /**
     * RESULT_OK together with one of the two request codes that PhotoSourceListener uses is
     * handled here, and those cases return without calling super. Any other code, and any result
     * that is not OK, goes to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            String path;
            // The bounds come from the size mode and the configured maxima and are computed before
            // the switch. Passing them to resize makes the final image fit inside photoWidth by
            // photoHeight.
            int photoWidth = CameraLauncher.maxWidth(ServerConfig.getInstance().driverPhotoSizeMode, ServerConfig.getInstance().driverPhotoMaxWidth);
            int photoHeight = CameraLauncher.maxHeight(ServerConfig.getInstance().driverPhotoSizeMode, ServerConfig.getInstance().driverPhotoMaxHeight);
            switch (requestCode) {
                case 61186: // photo from camera
                    try {
                        File pictureFile = new File(FileStorage.cameraPhotoPath);
                        // If the camera left no file at cameraPhotoPath, nothing happens and no
                        // error is shown.
                        if (pictureFile.exists()) {
                            path = FileStorage.cameraPhotoPath;
                            ExifInterface exif = new ExifInterface(path);
                            int exifCode = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                            int angle = CameraLauncher.exifToDegrees(exifCode);
                            // The image is rotated by the negated angle that exifToDegrees gives
                            // for the EXIF orientation, then resized with centerInside, which fits
                            // it within the bounds while keeping its aspect ratio.
                            com.squareup.picasso.RequestCreator req = com.squareup.picasso.Picasso.with(getActivity()).load(pictureFile).rotate(angle * -1).resize(photoWidth, photoHeight).centerInside();
                            loadImageAsync(req);
                        }
                    } catch (IOException e) {
                        ErrorLog.log(getString(R.string.error__processing_image_from_camera));
                    }
                    return;
                case 61187: // photo from gallery
                    String selectedImagePath = null;
                    // A null intent ends the gallery case without any message.
                    if (null != data) {
                        Uri selectedImage = data.getData();
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                                filePathColumn, null, null, null);
                        // Only the first row is read, and the path is taken from the DATA column
                        // when the provider has one; without a path the load fails below.
                        if (cursor != null) {
                            try {
                                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                if (cursor.moveToFirst() && columnIndex >= 0) {
                                    selectedImagePath = cursor.getString(columnIndex);
                                }
                            } finally {
                                cursor.close();
                            }
                        }
                        try {
                            if (selectedImagePath == null) {
                                // Thrown so that a missing path goes to the same catch and is
                                // logged as a load failure, with the content URI as its message.
                                throw new FileNotFoundException(String.valueOf(selectedImage));
                            }
                            ExifInterface exif = new ExifInterface(selectedImagePath);
                            int exifCode = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                            int angle = CameraLauncher.exifToDegrees(exifCode);

                            // Applies the same rotation and scaling as the camera case to the file
                            // at the path read from the provider.
                            com.squareup.picasso.RequestCreator req = com.squareup.picasso.Picasso.with(getActivity()).load(new File(selectedImagePath)).rotate(angle * -1).resize(photoWidth, photoHeight).centerInside();
                            loadImageAsync(req);
                        } catch (IOException e) {
                            ErrorLog.log(getString(R.string.error__load_photo_failure), e);
                        }
                    }
                    return;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
            }

        }
        // Reached only for results other than RESULT_OK.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        done = true;
        super.onDestroy();
    }

    @Override
    protected void bindViews(View v) {
        buttonBar = (LinearLayout) v.findViewById(R.id.cl_ll_buttons);
        super.bindViews(v);
    }

    @Override
    protected ImgButton findFirstButton(View v) {
        return null;
    }

    @Override
    protected ImgButton findSecondButton(View v) {
        return null;
    }


    /**
     * Replies are matched to the upload id first, then to the download id; any other id is
     * ignored. The work is posted to handler rather than done here, so the tasks run on the thread
     * that created handler in onCreateView.
     */
    @Override
    public void onResponse(HttpRequest response) {

        if (response.getRequestId() == setPhotoRequestId) {
            handler.post(new PhotoResponseTask(this, response));
        } else if (response.getRequestId() == loadPhotoRequestId) {
            handler.post(new PhotoBytesTask(this, response));
        }


    }

    /**
     * Routes by id in the same way as onResponse, but to the error tasks, which end the loading
     * state and log the message.
     */
    @Override
    public void onError(HttpRequest response, String errorMessage) {
        if (response.getRequestId() == setPhotoRequestId) {
            handler.post(new SetPhotoErrorTask(this, errorMessage));
        } else if (response.getRequestId() == loadPhotoRequestId) {
            handler.post(new LoadPhotoErrorTask(this, errorMessage));
        }
    }

    @Override
    public boolean handleCommand(Message2 command) {
        boolean res = false;
        // driver info update
        if (command.code == 44) {
            // The payload is cast without a check, so a code 44 message has to carry a
            // DriverStatus.
            DriverStatus ds = ( DriverStatus) command.payload;
            balanceText.setText("" + ds.count);
            // Here score visibility follows ds.valid, while onCreateView uses
            // ServerConfig.scoreEnabled.
            boolean hasScore=ds.valid;
            if(hasScore){
                scoreText.setText(FormatUtils.formatNumberCompact(ds.distance,1));
                scoreCaptionView.setVisibility(View.VISIBLE);
                scoreView.setVisibility(View.VISIBLE);
            }
            else{
                scoreCaptionView.setVisibility(View.GONE);
                scoreView.setVisibility(View.GONE);
            }
            // ratingText changes only when debugLogging is set, which matches onCreateView, where
            // the rating is hidden otherwise. ds.enabled further gates the update.
            if (ServerConfig.debugLogging && ds.enabled)
                ratingText.setText("" + ds.code);
            settlementsText.setText(ds.label);
            res = true;
        }
        // photo confirmation result
        else if (command.code == 45) {
            // The payload is cast without a check, so a code 45 message has to carry a ClientInfo.
            ClientInfo clientInfo = (ClientInfo) command.payload;
            // On RESULT_ACCEPTED, the temp file is copied to the stored photo name and shown. On
            // RESULT_REFUSED, only the message is shown.
            if (clientInfo.result == ClientInfo.RESULT_ACCEPTED) {
                // Accepted and refused results both end the loading state; any other result leaves
                // it open.
                finishActivityLoading();
                // Reads back the temp file that uploadPhoto wrote. The stored copy is written only
                // when photoFileName is non-empty, but the photo is shown either way.
                Bitmap tmpBmp = BitmapFactory.decodeFile(getActivity().getFileStreamPath(tmpPhotoName).getAbsolutePath());
                if(!FormatUtils.isEmpty(ServerConfig.getInstance().photoFileName)){
                    CameraLauncher.saveBitmap(tmpBmp,getActivity().getFileStreamPath(ServerConfig.getInstance().photoFileName).getAbsolutePath(), false);
                }
                showPhoto(tmpBmp);
                messenger.onError(getString(R.string.driver_info__foto_confirmed));
            } else if (clientInfo.result == ClientInfo.RESULT_REFUSED) {
                finishActivityLoading();
                // The refusal text shown here comes from the server payload.
                messenger.onError(clientInfo.message);
            }
            // Code 45 counts as handled for any result value, so super never receives it.
            res = true;
        } else
            res = super.handleCommand(command);

        return res;
    }


}
