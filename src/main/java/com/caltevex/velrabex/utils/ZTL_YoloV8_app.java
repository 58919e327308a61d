/*
 * Tracks one object across camera frames, decides whether it moves left or right, and judges when
 * it has entered the chamber. Each frame's detections pass through the AiResultFilter steps and
 * are cut to the rightmost box. The remaining bottle or can boxes become centre points in a
 * three-frame history, and getDirectionAnalysis votes on direction once that history is full. A
 * "Right" verdict arms the entry check, after which enough consecutive empty frames set
 * isTargetEntered. detectionByYolov5 is the live path and can throw; on "Left" it re-runs buffered
 * bitmaps through cctvDetectionByYolov5, which shares all this singleton state.
 */
package com.caltevex.velrabex.utils;

import android.graphics.Bitmap;

import com.alibaba.fastjson.JSON;
import com.brametec.rknn_yolov5.YoloDetector;
import com.caltevex.velrabex.handler.logic.exception.FraudException;
import com.caltevex.velrabex.handler.logic.exception.TooManyObjectsException;

import eu.velrabex.base.logging.RvmLogger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;

import caltevex.velrabex.base.utils.FileUtil;

public class ZTL_YoloV8_app {
    public static double JianCe=0.7;//检测阈值
    // 距离阈值（像素），移动小于此值视为方向不稳定
    private static final int MIN_MOVE_DISTANCE = 15;
    // 方向一致性阈值（比例），如0.8表示至少80%的帧方向一致
    private static final double DIRECTION_CONSISTENCY = 0.8;
    /**
     * The holder class is initialised only on the first getInstance call, and class initialisation
     * runs once, so exactly one instance is created.
     */
    private static final class ZTL_YoloV8_appHolder {
        static final ZTL_YoloV8_app ZTL_YoloV8_app = new ZTL_YoloV8_app();
    }

    // 存储每一帧的目标对象
    private final Queue<List<FrameObject>> frameHistory = new LinkedList<>();
    /**
     * With 3 frames, direction analysis sees 3 centre points and so 2 step moves.
     */
    private int frameCountThreshold = 3; // 当收集到这么多帧时才开始分析

    // 记录连续检测不到目标的帧数
    private volatile int consecutiveEmptyRightCount = 0;
    /**
     * Counts consecutive frames with two or more detections. Only detectionByYolov5 throws when it
     * reaches 2.
     */
    private volatile int consecutiveTooManyCount = 0; // 多目标计数
    private volatile int RightCount = 8; // 判定目标已进入的连续空帧数
    /**
     * Raised on a "Left" verdict and on each "Left" during the re-check. A "Right" verdict or
     * clearData sets it back to 0, and reaching 2 raises FraudException.
     */
    private volatile int bitmapNum=0;//向左移动计数
    // 记录之前是否检测到过Right类别
    private volatile boolean hasRightTargetBefore = false;

    // 目标是否已进入仓内
    private volatile boolean isTargetEntered = false;

    // 单帧目标对象
    private static class FrameObject {
        String className;
        int centerX;
        int centerY;
        int width;
        int height;

        /**
         * Coordinates come from the detection box in pixels, with centre and size derived by the
         * callers.
         */
        public FrameObject(String className, int centerX, int centerY, int width, int height) {
            this.className = className;
            this.centerX = centerX;
            this.centerY = centerY;
            this.width = width;
            this.height = height;
        }
    }

    // 单例模式
    public static ZTL_YoloV8_app getInstance() {
        return ZTL_YoloV8_appHolder.ZTL_YoloV8_app;
    }

    // 清空状态
    public void  clearData() {
        frameHistory.clear();
        consecutiveEmptyRightCount = 0;
        consecutiveTooManyCount = 0; // 重置多目标计数
        hasRightTargetBefore = false;
        isTargetEntered = false; // 重置进入状态
        bitmapNum=0;
    }
    /**
     * Holds the average X of the newest frame analysed, or -1 before any analysis. It is saved and
     * restored around the re-check.
     */
    public double theLastCenterX=-1;
    public double light4eyes=200;
    /**
     * Runs the same per-frame pipeline as detectionByYolov5, without removeOverlappingResults,
     * logging or exceptions. It returns the entered string, a direction or "", or the literal
     * string "null" while the history is short. The entry check runs before analysis, so a verdict
     * from this frame only arms the check for the next frame.
     */
    public String cctvDetectionByYolov5(List<YoloDetector.DetectionInfo> detectionResults) {

                // Each filter's return value is ignored, so the filters act on the list passed in,
                // which is the caller's list.
                AiResultFilter.filterBottleWithoutCap(detectionResults);//过滤没有瓶盖的
                //瓶盖与手的空间关系处理
                AiResultFilter.removeCap(detectionResults); //移除瓶盖
                AiResultFilter.changeWrongDetectedHand(detectionResults);
                //低置信度去除
                AiResultFilter.removeLowConfidence(detectionResults);
                AiResultFilter.removeLowerBandPhantom(detectionResults);
                AiResultFilter.removeUpperBandPhantom(detectionResults);
                AiResultFilter.removeLeftEdgePhantom(detectionResults);
                //多个结果只取最右边的
                if (detectionResults.size() >= 2) {
                   // The box with the largest left edge is kept. For example, lefts of 120 and 640
                   // keep the 640 box.
                   YoloDetector.DetectionInfo maxLeftObj = detectionResults.stream()
                            .filter(Objects::nonNull)
                            .max(Comparator.comparing(YoloDetector.DetectionInfo::getLeft))
                            .orElse(null);
                    // A fresh list is used, so trimming to one box does not change the caller's
                    // list.
                    detectionResults = new ArrayList<>();

                    if (maxLeftObj != null) {
                        detectionResults.add(maxLeftObj);
                    }

                    // 多目标计数增加
                    consecutiveTooManyCount++;
                    // 连续2次多目标时重置计数
                    if (consecutiveTooManyCount >= 2) {
                        // On this path, two multi-target frames in a row only reset the counter;
                        // nothing is thrown.
                        consecutiveTooManyCount = 0; // 重置计数，避免重复触发


                    }
                } else {
                    // 检测结果<2时，重置多目标计数
                    consecutiveTooManyCount = 0;
                }


                // 收集有效目标的中心坐标
                List<FrameObject> currentFrameObjects = new ArrayList<>();
                // Only the four target classes become FrameObjects. The entry check below tests
                // detectionResults, so another class still counts as a non-empty frame.
                for (YoloDetector.DetectionInfo detectionInfo : detectionResults) {
                    String className = detectionInfo.getClassName();
                    if (isTargetClass(className)) {
                        // Integer division truncates, so left 100 and right 201 give a centre of
                        // 150.
                        int centerX = (detectionInfo.getLeft() + detectionInfo.getRight()) / 2;
                        int centerY = (detectionInfo.getTop() + detectionInfo.getBottom()) / 2;
                        int width = detectionInfo.getRight() - detectionInfo.getLeft();
                        int height = detectionInfo.getBottom() - detectionInfo.getTop();
                        currentFrameObjects.add(new FrameObject(className, centerX, centerY, width, height));
                    }
                }

                // 存入历史队列
                frameHistory.add(currentFrameObjects);
                while (frameHistory.size() > frameCountThreshold) {
                    frameHistory.poll();
                }

                // ===================== 软件层判定目标是否进入仓内 =====================

                if (hasRightTargetBefore) {
                    if (detectionResults.isEmpty()) {
                        consecutiveEmptyRightCount++;
                    } else {
                        consecutiveEmptyRightCount = 0;
                    }

                    // With RightCount 8, the eighth empty frame in a row after a "Right" verdict
                    // sets the flag. It stays set until clearData runs.
                    if (consecutiveEmptyRightCount >= RightCount) {
                        isTargetEntered = true; // 标记目标已进入仓内
                    }
                }

                // 最终结果：如果目标已进入则返回提示，否则返回方向分析结果
                if (isTargetEntered) {
                return "目标已进入";
                }
                // 只有积累到阈值帧数时才分析
                if (frameHistory.size() == frameCountThreshold) {
                    return getDirectionAnalysis();
                } else {
                    return "null";
                }

    }
    // 分析目标方向，向左移动过多时判定为欺诈
    public void detectionByYolov5(Bitmap bitmap ,List<YoloDetector.DetectionInfo> initialResult, List<Bitmap> bitmapList,Long createDate) throws FraudException, TooManyObjectsException {
        RvmLogger.i(createDate+"initialResult:"+JSON.toJSONString(initialResult));

                // 预处理输入检测结果
                AiResultFilter.filterBottleWithoutCap(initialResult);//过滤没有瓶盖的
                //瓶盖与手的空间关系处理
                AiResultFilter.removeCap(initialResult); //移除瓶盖
                AiResultFilter.changeWrongDetectedHand(initialResult);
                //低置信度去除
                AiResultFilter.removeLowConfidence(initialResult);
              // Of the two paths, only this one removes overlapping boxes.
              AiResultFilter.removeOverlappingResults(initialResult);
                AiResultFilter.removeLowerBandPhantom(initialResult);
                AiResultFilter.removeUpperBandPhantom(initialResult);
               AiResultFilter.removeLeftEdgePhantom(initialResult);
                //多个结果只取最右边的
                if (initialResult.size() >= 2) {
                    YoloDetector.DetectionInfo maxLeftObj = initialResult.stream()
                            .filter(Objects::nonNull)
                            .max(Comparator.comparing(YoloDetector.DetectionInfo::getLeft))
                            .orElse(null);
                    initialResult = new ArrayList<>();

                    if (maxLeftObj != null) {
                        initialResult.add(maxLeftObj);
                    }

                    // 多目标计数增加
                    consecutiveTooManyCount++;
                    // 连续2次多目标直接抛异常
                    if (consecutiveTooManyCount >= 2) {
                        consecutiveTooManyCount = 0; // 重置计数，避免重复触发

                     // The counter is cleared before the throw, so the next frame starts counting
                     // from zero.
                     throw new TooManyObjectsException();

                    }
                } else {
                    // 检测结果<2时，重置多目标计数
                    consecutiveTooManyCount = 0;
                }
        RvmLogger.i(createDate+"detectionResults:"+JSON.toJSONString(initialResult));

        // 收集有效目标的中心坐标
                List<FrameObject> currentFrameObjects = new ArrayList<>();
                for (YoloDetector.DetectionInfo detectionInfo : initialResult) {
                    String className = detectionInfo.getClassName();
                    if (isTargetClass(className)) {
                        int centerX = (detectionInfo.getLeft() + detectionInfo.getRight()) / 2;
                        int centerY = (detectionInfo.getTop() + detectionInfo.getBottom()) / 2;
                        int width = detectionInfo.getRight() - detectionInfo.getLeft();
                        int height = detectionInfo.getBottom() - detectionInfo.getTop();
                        currentFrameObjects.add(new FrameObject(className, centerX, centerY, width, height));
                    }

                }


                // ===================== 软件层判定目标是否进入仓内 =====================

                if (hasRightTargetBefore) {
                    if (initialResult.isEmpty()) {
                        consecutiveEmptyRightCount++;
                    } else {
                        consecutiveEmptyRightCount = 0;
                    }
                    RvmLogger.i("检测到往右走直到无目标："+consecutiveEmptyRightCount);
                    if (consecutiveEmptyRightCount >= RightCount) {
                        isTargetEntered = true; // 标记目标已进入仓内
                    }
                }

        // 将当前帧目标加入历史队列
                frameHistory.add(currentFrameObjects);
                while (frameHistory.size() > frameCountThreshold) {
                    frameHistory.poll();
                }

                // 触发方向分析
                if (frameHistory.size() == frameCountThreshold) {
                    String directionResult = getDirectionAnalysis();
                    // On "Left", the buffered bitmaps are re-detected through
                    // cctvDetectionByYolov5. That path shares frameHistory, the counters and
                    // hasRightTargetBefore with this method, so that state is saved before the
                    // re-check and put back afterwards.
                    if(directionResult.equals("Left")){
                        FileUtil.saveFrameBitmap(bitmap,"111");
                        // If bitmapNum was already 1 with no "Right" since, it becomes 2 here. An
                        // empty bitmapList then skips the loop and the check after the finally
                        // block throws.
                        bitmapNum++;
                        RvmLogger.i(createDate+"进入Left"+bitmapList.size());
                        // The loop iterates a copy, so changes to bitmapList during the re-check
                        // do not disturb iteration. The history snapshot copies the queue order;
                        // the inner frame lists are shared.
                        List<Bitmap> bitmapListCopy = new ArrayList<>(bitmapList);
                        List<List<FrameObject>> savedHistory = new ArrayList<>(frameHistory);
                        int savedEmptyRightCount = consecutiveEmptyRightCount;
                        int savedTooManyCount = consecutiveTooManyCount;
                        boolean savedHasRightTarget = hasRightTargetBefore;
                        boolean savedTargetEntered = isTargetEntered;
                        double savedLastCenterX = theLastCenterX;
                        try {
                        for (Bitmap bitmapElement : bitmapListCopy) {
                            RvmLogger.i("bitmapList11");
                            // 跳过null或已回收的Bitmap
                            if (bitmapElement == null || bitmapElement.isRecycled()) {
                                continue;
                            }
                            // Each buffered bitmap is detected synchronously, bypassing the frame
                            // queue and listener.
                            List<YoloDetector.DetectionInfo> results = ZTL_YoloV8_infer.getInstance().detectWithResults(bitmapElement);
                            FileUtil.saveErrorBitmap(bitmapElement,"111");
                            RvmLogger.i("results:"+JSON.toJSONString(results));
                            // The history is not cleared first, so the first buffered bitmap can
                            // already complete a three-frame window with the live frames.
                            String currentDetection = cctvDetectionByYolov5(results);
                            RvmLogger.i("currentDetection:"+currentDetection);
                            if(currentDetection.equals("Left")){
                                bitmapNum++;
                            }
                            // Checked per bitmap, so the second "Left" throws at once instead of
                            // finishing the list.
                            if(bitmapNum >=2){
                                throw new FraudException();
                            }

                        }
                        } finally {
                            frameHistory.clear();
                            frameHistory.addAll(savedHistory);
                            consecutiveEmptyRightCount = savedEmptyRightCount;
                            consecutiveTooManyCount = savedTooManyCount;
                            hasRightTargetBefore = savedHasRightTarget;
                            isTargetEntered = savedTargetEntered;
                            theLastCenterX = savedLastCenterX;
                        }
                        // Reached only when the loop finishes without throwing.
                        ZTL_YoloV8_infer.getInstance().setStartFaurd(false);
                        if(bitmapNum >=2){
                            throw new FraudException();
                        }

                    }else{
                        // Any non-"Left" verdict with a full history drops the buffered bitmaps
                        // from the list without recycling them.
                        bitmapList.clear();
                    }
                }



    }

    /**
     * 根据多帧中心X坐标判定移动方向
     */
    private String getDirectionByMultiFrames(List<Integer> centerXList) {
        if (centerXList.size() < 2) {
            return "";
        }
        int totalMove = centerXList.get(centerXList.size() - 1) - centerXList.get(0);
        if (Math.abs(totalMove) < MIN_MOVE_DISTANCE) {
            return "";
        }

    List<String> directionList = new ArrayList<>();
        for (int i = 0; i < centerXList.size() - 1; i++) {
            int move = centerXList.get(i + 1) - centerXList.get(i);
            if (move > 0) {
                directionList.add("Right");
            } else if (move < 0) {
                directionList.add("Left");
            }
    }

        if (directionList.isEmpty()) {
            return "";
        }
        // leftCount holds the number of "Right" steps and rightCount the "Left" steps. The return
        // maps them back, so more "Right" steps give "Right".
        long leftCount = directionList.stream().filter(d -> "Right".equals(d)).count();
        long rightCount = directionList.size() - leftCount;
        // Ratio of the majority side. With two steps, one of each gives 0.5, so both steps must
        // agree.
        double leftRatio = (double) Math.max(leftCount, rightCount) / directionList.size();
        if (leftRatio < DIRECTION_CONSISTENCY) {
            return "";
        }
        return leftCount > rightCount ? "Right" : "Left";
    }

    // 判断是否为目标类别
    private boolean isTargetClass(String className) {
        // Matching is exact and case-sensitive; a null className raises NullPointerException.
        return className.equals("bottle")
                || className.equals("can")
                || className.equals("flatten-bottle")
                || className.equals("flatten-can");

    }
    // 移动方向分析
    public String getDirectionAnalysis() {
        // Callers shown here call this only when the history is full, so this branch is not
        // reached from them.
        if (frameHistory.size() < frameCountThreshold) {
            return "正在积累帧数...";
        }

        List<List<FrameObject>> historyList = new ArrayList<>(frameHistory);
        List<Integer> centerXTrend = new ArrayList<>();

        for (List<FrameObject> frameObjects : historyList) {
            // A single empty frame in the window gives "", so the target must be seen in all three
            // frames.
            if (frameObjects.isEmpty()) {
                return "";
            }
            // 取当前帧目标中心的平均X坐标
            double avgCenterX = frameObjects.stream().mapToInt(obj -> obj.centerX).average().orElse(0);
            // The assignment inside the call leaves theLastCenterX at the newest frame's average
            // after the loop.
            centerXTrend.add((int) Math.round(theLastCenterX = avgCenterX));
        }

        String moveDirection=getDirectionByMultiFrames(centerXTrend);
        // "Right" arms the entry check and clears bitmapNum. "Left" disarms it and clears the
        // empty-frame run. "" changes neither.
        if(moveDirection.equals("Right")){
            hasRightTargetBefore = true;
            bitmapNum = 0;
        }else if(moveDirection.equals("Left")){
            consecutiveEmptyRightCount = 0;
            hasRightTargetBefore = false;
        }
        return moveDirection;
    }

    // 暴露目标是否已进入仓内的状态
    public boolean hasTargetEntered() {
        return isTargetEntered;
    }
}
