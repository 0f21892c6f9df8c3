package app.sns;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import http.HttpRequest;

public class PayForm extends Form implements Runnable, CommandListener, ItemStateListener {

    public static byte registerMode = 0;

    private static String baseUrl = "";
    public static final String recordPrefix = "wappay_gil_api";
    private static Hashtable counts = new Hashtable();
    private Hashtable cache = new Hashtable();
    private Hashtable responseParams = new Hashtable();
    private static Hashtable times = new Hashtable();
    private static String userName = "";
    private static String password = "";
    private static String mobile = "";
    private static String subscriberId = "";
    private static boolean useProxy = false;
    private static int totalAmount = 0;//所有活动累计消费的总额，可能并不在该次会话中消费
    private static String transKey = "";
    private static String uid = "";
    private static long lastTime = 0L; //上一次支付成功时刻，可能并不在该次会话
    public static PayForm instance = null;
    private static boolean storeOk = true;
    private static byte errorState = 0;
    private static byte stateFail = 1;
    private static byte stateNoConfig = 2;
    private static int[] payMethods = null;
    private static Hashtable config = new Hashtable();
    private static Vector strings1 = null;
    private static Vector strings2 = null;
    private static String[] smsConfig = null;
    /////////////////////
    private boolean finished = false;
    private boolean confirmed = false;
    private int screen = -1;
    private int pendingScreen = -1;
    private int actionType = -1;
    private int paidAmount = 0; //会话中已经消费的总额
    public boolean running = true;
    private StringItem statusItem = null;
    private StringItem logItem = null;
    private Command okCommand = null;
    private Command cancelCommand = null;
    private Command backCommand = null;
    private Command extraCommand = null;
    private Command submitCommand = null;
    private TextField userField = null;
    private TextField passwordField = null;
    private TextField nameField = null;
    private TextField contactField = null;
    private ChoiceGroup methodChoice = null;
    private ChoiceGroup actionChoice = null;
    private ChoiceGroup extraChoice = null;
    private ChoiceGroup itemChoice = null;
    private TextField countField = null;
    private String payMessage = "";
    private String orderId = "";
    private String goodsName = "";
    /////
    public static String channelId;
    public static String appVersion;
    public static String installSource;
    /////
    private int payType = 1;
    private String lastContent = "";
    private String payUrl = "";
    private String checkUrl = "";
    private int retryCount = 0;
    private int amount = 0;
    //自助发短信相关参数
    private String shortCode = "";
    private String smsContent = "";
    private String price = "";
    private int totalTimes;
    private int unitPrice = 0;
    private int sentCount = 0;
    private int successCount = 0;
    private int totalCount = 0;
    private int[] amounts = null;
    //////
    private byte[] resultData;
    private String extraData = "";
    private MIDlet midlet;
    //static
    public static String[] locale;
    private static String coinName; //虚拟货币名称，比如"积分”、“信用点"/"金币"
    private static int coinRate;
    private static String idName; //帐号名称
    private static String idType;
    private String recordKey = "1";
    private String smsMode = "0";
    private int payAmount; //用户传过来的价位
    private String nextUrl = "";
    private String[] storeSuffixes = null;
    private String[] storeModes = null;
    private String score;
    private String message;
    public static String appKey;
    private String[] lastResult;
    public static String httpMethod;
    private static boolean searchById;
    private static String smsType;
    private static String appId;
    public static String platform;
    private static String profiles;
    private static String configuration;
    private static String pimVersion;
    private static String smscNumber;
    private static String extraProp;
    private boolean registered = false;
    private static char[] hexDigits;
    public static boolean retryEnabled;
    private static boolean retried;
    public static final int errRetry = -110;

    static {
        String payInfo = readResource("/payInfo.ini");
        if (payInfo != null && !payInfo.equals("")) {
            String[] lines = splitString(payInfo, "\r\n");
            int sectionNo = 0;
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                if (line != null) {
                    if (line.indexOf("[Settings]") >= 0) {
                        sectionNo = 2;
                    } else if (line.indexOf("[Language1]") >= 0) {
                        sectionNo = 3;
                    } else if (line.indexOf("[Language2]") >= 0) {
                        sectionNo = 5;
                    } else {
                        switch (sectionNo) {
                            case 2:
                                if (!line.equals("")) {
                                    String[] keyvalue = splitString(line, "=");
                                    config.put(keyvalue[0], keyvalue[1]);
                                }
                                break;
                            case 3:
                                if (strings1 == null) {
                                    strings1 = new Vector();
                                }
                                strings1.addElement(line);
                                break;
                            case 5:
                                if (strings2 == null) {
                                    strings2 = new Vector();
                                }
                                strings2.addElement(line);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        } else {
            errorState = stateNoConfig;
        }

        boolean restore = false;
        RecordStore store = null;
        try {
            loadCounts();
            loadUser();
        } catch (Exception e) {
            restore = true;
        }
        if (restore) {
            byte[] bytes = new byte[1024];
            try {
                RecordStore.deleteRecordStore("gil_api_private");
            } catch (Exception e) {
            }
            try {
                store = RecordStore.openRecordStore("gil_api_private", true);
                store.addRecord(bytes, 0, 200);
                store.addRecord(bytes, 0, 100);
                store.addRecord(bytes, 0, 700);
            } catch (Exception e) {
                errorState = stateFail;
            }
            closeStore(store);

            try {
                RecordStore.deleteRecordStore(recordPrefix + getValue("", config));
            } catch (Exception e) {
            }
            try {
                store = RecordStore.openRecordStore(recordPrefix + getValue("", config), true, RecordStore.AUTHMODE_ANY, false);
                store.addRecord(bytes, 0, 1);
                store.addRecord(bytes, 0, 100);
            } catch (Exception e) {
                storeOk = false;
            }
            closeStore(store);

            if (errorState == 0) {
                lastTime = System.currentTimeMillis();
                saveCounts();
                saveUser();
            }
        }

        channelId = "";
        appVersion = "";
        installSource = "";
        locale = new String[3];
        coinName = "";
        coinRate = 0;
        idName = "";
        idType = "";
        appKey = "";
        httpMethod = "POST";
        searchById = true;
        smsType = "";
        appId = "";
        platform = "";
        profiles = "";
        configuration = "";
        pimVersion = "";
        smscNumber = "";
        extraProp = "";
        hexDigits = new char[]{
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'a', 'b', 'c', 'd', 'e', 'f'};
        retryEnabled = true;
        retried = false;
    }

    public PayForm(MIDlet midlet) {
        super("");
        this.midlet = midlet;
        loadCache();
        initComponents();
    }

    private void startRun() {
        running = true;
        new Thread(this).start();
    }

    //显示等待或状态页面
    private void showStatus() {
        clearItems();
        clearCommands();
        append(statusItem);
        append(logItem);
    }

    //选择支付方式界面==========================================
    private void showPayForm() {
        screen = 1;
        clearItems();
        clearCommands();
        payType = 2;
        if (userName == null || "".equals(userName)) {
            statusItem.setText(payMessage);
        } else if (idType.equals("noid") || idName.equals("")) {
            statusItem.setText(payMessage);
        } else {
            statusItem.setText(payMessage + "\n " + idName + ":" + " " + userName + "\n " + getString(5, 1) + ":" + " " + password);
        }
        append(statusItem);
        if (!idType.equals("noid")) {
            append(methodChoice);
        }
        append("");
        addCommand(okCommand);
        addCommand(cancelCommand);
    }

    //失败、提示界面==========================================
    private void showErrorPage() {
        screen = 3;
        clearItems();
        clearCommands();
        statusItem.setText(getString(4, 0) + "\n" + getValue("ContactUs", config) + "\n");
        append(statusItem);
        append(logItem);
        addCommand(cancelCommand);
    }

    //付费结果==========================================
    private void showResult() {
        screen = 2;
        clearItems();
        clearCommands();
        append(statusItem);
        addCommand(okCommand);
    }

    //注册登录==========================================
    private void showLogin() {
        if (idType.equals("noid")) {
            showErrorPage();
            statusItem.setText(getString(4, 0) + "-101\n" + getValue("ContactUs", config) + "\n");
            return;
        }
        screen = 8;
        clearItems();
        clearCommands();
        statusItem.setText(getString(9, 1));
        append(statusItem);
        append(userField);
        append(passwordField);
        addCommand(okCommand);
        addCommand(submitCommand);
        addCommand(backCommand);
    }

    private void submitLogin() { //提交注册或登录数据
        userName = userField.getString();
        password = passwordField.getString();
        if (userName == null || ("".equals(userName))) {
            showLogin();
        } else if (actionType == 10) {
            if (mobile != null && !"".equals(mobile)) {
                showProgress();
            } else if (!idType.equals("noid") && searchById) { //尚未尝试验证本机号码
                pendingScreen = 10;
                registered = false;
                proceedAuth();
            } else {
                showProgress();
            }
        } else {
            if (mobile == null || "".equals(mobile)) { //尚未尝试验证本机号码
                pendingScreen = 6;
                registered = false;
                proceedAuth();
            } else { //尚未登陆
                transKey = "";
                screen = 6;
                showStatus();
            }
        }
    }

    private void showAccountForm() {
        screen = 5;
        clearItems();
        clearCommands();
        statusItem.setText(getString(8, 1));
        append(statusItem);
        if (userName == null || "".equals(userName)) { //尚未自动登录
            append(actionChoice);
            actionChoice.setSelectedIndex(1, true);
        }
        append(userField);
        append(passwordField);
        addCommand(okCommand);
        addCommand(cancelCommand);
    }

    private void resetAccount() {
        userName = "";
        password = "";
        userField.setString(userName);
        passwordField.setString(password);
        transKey = "";
        if (actionType == 10) {
            if (mobile == null || "".equals(mobile)) { //尚未尝试验证本机号码
                pendingScreen = 10;
                registered = true;
                proceedAuth();
            } else {
                showProgress();
            }
        } else {
            if (mobile == null || "".equals(mobile)) {
                pendingScreen = 9;
                registered = true;
                proceedAuth();
            } else {
                screen = 9;
                showStatus();
            }
        }
    }

    private void proceedAuth() {
        if (idType.equals("noid")) {
            showProgress();
            return;
        }
        screen = 22;
        showStatus();
    }

    private void showProgress() {
        screen = 10;
        showStatus();
    }

    private void showContactError() {
        showErrorPage();
        statusItem.setText(getString(13, 0));
        logItem.setText("");
    }

    //用户自己发短信===================================
    private void showSmsPrompt() {
        screen = 15;
        clearItems();
        clearCommands();
        append(statusItem);
        addCommand(okCommand);
        addCommand(cancelCommand);
    }

    //自助充话费==========================================
    private void showAmountChoice() {
        screen = 16;
        clearItems();
        clearCommands();
        append(getValue("msg", responseParams));
        append(itemChoice);
        statusItem.setText(getValue("all_desc", responseParams));
        append(statusItem);
        addCommand(okCommand);
        addCommand(cancelCommand);
    }

    private void showIdForm() {
        screen = 19;
        prepareDetailForm();
        append(userField);
        append(passwordField);
        append(idName.equals("") ? "" : (idName + getString(59, 1)));
    }

    private void prepareDetailForm() {
        clearItems();
        clearCommands();
        nameField.setLabel(getString(10, 1));
        nameField.setMaxSize(21);
        contactField.setLabel(getString(11, 1));
        contactField.setMaxSize(21);
        if (payType == 3) {
            statusItem.setText(replaceToken(getString(12, 1), "$(str)", amount + ""));
            append(statusItem);
        } else if (payType == 4) {
            statusItem.setText(getValue("msg", responseParams));
            append(statusItem);
            append(countField);
        }
        append(nameField);
        append(contactField);
        addCommand(okCommand);
        addCommand(cancelCommand);
        countField.setString("30");
        nameField.setString("");
        contactField.setString("");
    }

    private void startPurchase() {
        actionType = 10;
        payType = 2;
        loadAccount(midlet, orderId);
        userField.setString(userName);
        passwordField.setString(password);
        if (userName != null && !"".equals(userName)) {
            submitLogin();
        } else if (idType.equals("noid") || !searchById) {
            showProgress();
        } else {
            registered = false;
            proceedAuth();
        }
    }

    private void startPayment() {
        actionType = 17;
        loadAccount(midlet, orderId);
        if (userName != null && !"".equals(userName)) {
            userField.setString(userName);
            passwordField.setString(password);
            showIdForm();
        } else {
            screen = 18;
            prepareDetailForm();
            append(actionChoice);
            append(idName.equals("") ? "" : (idName + getString(59, 1)));
        }
    }

    private void clearCommands() {
        removeCommand(okCommand);
        removeCommand(cancelCommand);
        removeCommand(backCommand);
        removeCommand(extraCommand);
        removeCommand(submitCommand);
    }

    public void run() {
        try {
            while (running) {
                switch (screen) {
                    case 6: //验证用户名 and 密码
                        logIn();
                        break;
                    case 9: {
                        boolean registerOk = false;
                        for (int i = 0; i < 2; i++) {
                            appendLog(getString(54, 1) + idName);
                            String mobileValue = mobile;
                            String orderIdValue = orderId;
                            String goodsNameValue = goodsName;
                            String channelIdValue = channelId;
                            boolean proxyFlag = useProxy;
                            if (mobileValue == null) {
                                mobileValue = "";
                            }
                            if (channelIdValue == null) {
                                channelIdValue = "0";
                            }
                            if (goodsNameValue == null) {
                                goodsNameValue = "";
                            }
                            Hashtable hashtable = new Hashtable();
                            hashtable.put("api.url", baseUrl + "gs/reg.do");
                            hashtable.put("", mobileValue);
                            hashtable.put("", orderIdValue);
                            hashtable.put("", goodsNameValue);
                            hashtable.put("", channelIdValue);
                            String retString = postRequest(hashtable, proxyFlag, httpMethod);
                            if (parseResultCode(retString) < 0) {
                                appendLog(getString(55, 1) + ": " + parseResultCode(retString));
                            } else {
                                userName = getField(retString, 2);
                                password = getField(retString, 3);
                                userField.setString(userName);
                                passwordField.setString(password);
                                registerOk = true;
                                break;
                            }
                            useProxy = !useProxy;
                        }
                        if (registerOk) { //注册成功
                            appendLog(getString(27, 1) + "\n" + idName + ":" + userName + "\n" + getString(5, 1) + ":" + password);
                            submitLogin();
                        } else {
                            appendLog(getString(28, 1));
                            showErrorPage();
                            statusItem.setText(getValue("ContactUs", config) + "\n");
                        }
                        break;
                    }
                    case 10:
                        handlePayResult();
                        break;
                    case 13: {
                        boolean ok = sendSmsMessage(shortCode, smsContent + (sentCount + 1));
                        if (ok) {
                            successCount++;
                            totalCount++;
                            paidAmount += unitPrice;
                            putCount(recordKey, paidAmount);
                            sentCount++;
                            if (paidAmount < payAmount) {
                                String temp = getValue("msg2", responseParams);
                                if (temp.equals("")) {
                                    temp = getString(8, 0) + "" + getString(10, 0);
                                }
                                temp = replaceToken(temp, "$(str3)", price);
                                temp = replaceToken(temp, "$(str2)", (totalTimes - sentCount) + "");
                                temp = replaceToken(temp, "$(str1)", sentCount + "");
                                temp = temp + "\n";
                                if (!(userName == null || "".equals(userName) || idType.equals("noid"))) {
                                    temp = new StringBuffer(temp).append(idName).append(":").append(" ").append(userName).append("\n").append(getString(5, 1)).append(":").append(" ").append(password).append("\n").toString();
                                }
                                statusItem.setText(temp);
                                showSmsPrompt();
                            } else {
                                totalAmount += paidAmount;
                                saveUser();
                                cache.remove(recordKey);
                                String str1 = formatPrice(payAmount);
                                if (!coinName.equals("") && !idType.equals("noid")) {
                                    try {
                                        coinRate = Integer.parseInt(getValue("", config));
                                        int value = payAmount * 100 / coinRate;
                                        str1 = value + coinName + "(" + str1 + ")";
                                    } catch (Exception e) {
                                        errorState = stateNoConfig;
                                        break;
                                    }
                                }
                                String actualMoney = getString(19, 0) + " " + str1 + "\n";
                                if (!getValue("msg4", responseParams).equals("")) {
                                    actualMoney = getValue("msg4", responseParams) + "\n";
                                }

                                if (!idType.equals("noid")) {
                                    if (paidAmount - payAmount > 0 && !(userName == null || "".equals(userName))) {
                                        String remainCredit = getString(50, 1);
                                        remainCredit = replaceToken(remainCredit, "$(str)", idName + " " + userName + " ");
                                        actualMoney = replaceToken(actualMoney + remainCredit + "\n", "$(str1)", coinName);
                                    }
                                    actualMoney = actualMoney + getValue("lidmsg", responseParams);
                                }
                                statusItem.setText(actualMoney);
                                showResult();
                            }
                            saveCachedPayment(recordKey);
                        } else {
                            statusItem.setText(getString(7, 0));
                            showSmsPrompt();
                        }
                        break;
                    }
                    case 17: //提交充值卡参数
                        submitSmsOrder();
                        break;

                    case 21: {
                        if (orderId != null && !orderId.equals("") && extraData != null && !extraData.equals("")) {
                            Hashtable headers = new Hashtable();
                            headers.put("Content-Type", "application/x-www-form-urlencoded");
                            String bodyData = "" + orderId + "";
                            bodyData = bodyData + extraData;
                            HttpRequest httpRequest = new HttpRequest(baseUrl + "gs/down.do",
                                    httpMethod, bodyData, headers, false);
                            Hashtable retHashtable;
                            try {
                                retHashtable = HttpRequest.execute(httpRequest, useProxy, "");
                                String sContentType = retHashtable.get("contType").toString();
                                if (sContentType != null && sContentType.indexOf("audio/midi") < 0) {
                                    retHashtable = HttpRequest.execute(httpRequest, useProxy, "");
                                }
                            } catch (SecurityException se) {
                                appendLog(getString(40, 1));
                                showErrorPage();
                                statusItem.setText(getString(51, 1) + "\n" + getValue("ContactUs", config) + "\n");
                                break;
                            } catch (Exception ex) {
                                if (retryCount < 1) {
                                    retryCount++;
                                    useProxy = !useProxy;
                                    break;
                                }
                                showErrorPage();
                                statusItem.setText(getString(51, 1) + "\n" + getValue("ContactUs", config) + "\n");
                                break;
                            }
                            byte[] bytes1 = (byte[]) retHashtable.get("data");
                            if (bytes1 == null) {
                                showErrorPage();
                                statusItem.setText(getString(51, 1) + "\n" + getValue("ContactUs", config) + "\n");
                                resultData = null;
                                break;
                            }
                            //前四个字节为0表示下载成功
                            if (bytes1.length >= 4 && bytes1[0] == 0 && bytes1[1] == 0 && bytes1[2] == 0 && bytes1[3] == 0) {
                                resultData = new byte[bytes1.length - 4];
                                System.arraycopy(bytes1, 4, resultData, 0, bytes1.length - 4);
                                running = false;
                                break;
                            }
                            showErrorPage();
                            statusItem.setText(getString(51, 1) + "\n" + getValue("ContactUs", config) + "\n");
                            resultData = null;
                            break;
                        }
                        showErrorPage();
                        statusItem.setText(getString(51, 1) + "\n" + getValue("ContactUs", config) + "\n");
                        break;
                    }

                    case 22:
                        checkSession();
                        break;

                    case 24: {
                        StringBuffer sb = new StringBuffer();
                        sb.append("cmd=update");
                        sb.append("" + orderId);
                        sb.append("" + channelId);
                        sb.append("&event=1");
                        sb.append("&score=" + score);
                        sb.append("&msg=" + message);
                        sb.append("&uid=" + uid);
                        Hashtable headers = new Hashtable();
                        headers.put("Content-Type", "application/x-www-form-urlencoded");
                        try {
                            HttpRequest httpRequest = new HttpRequest(baseUrl + "passport/achieve.do",
                                    httpMethod, sb.toString(), headers, false);
                            Hashtable ht = HttpRequest.execute(httpRequest, useProxy, "");
                            String tempres = new String((byte[]) ht.get("data"), "UTF-8");
                            String code2 = "";
                            if (tempres.indexOf("code") > 0) {
                                int i = tempres.indexOf(":\"") + 2;
                                code2 = tempres.substring(i, tempres.indexOf("\"", i));
                            } else {
                                showErrorPage();
                                statusItem.setText(replaceToken(getString(52, 1), "$(str)", getValue("sentName", config)) + "\n" + getValue("ContactUs", config) + "\n");
                            }
                            if ("1".equals(code2) || "-56".equals(code2)) {
                                showResult();
                                statusItem.setText(replaceToken(getString(53, 1), "$(str)", getValue("sentName", config)));
                            } else {
                                showErrorPage();
                                statusItem.setText(replaceToken(getString(52, 1), "$(str)", getValue("sentName", config)) + "\n" + getValue("ContactUs", config) + "\n");
                            }
                        } catch (Exception ex) {
                            showErrorPage();
                            statusItem.setText(replaceToken(getString(52, 1), "$(str)", getValue("sentName", config)) + "\n" + getValue("ContactUs", config) + "\n");
                            ex.printStackTrace();
                        }
                        break;
                    }
                    case 27: { //发送id验证短信
                        boolean smsOk = sendSmsMessage(lastResult[4], lastResult[5]);
                        if (smsOk) {
                            screen = 28;
                            clearItems();
                            clearCommands();
                            statusItem.setText(getString(62, 1));
                            append(statusItem);
                            addCommand(okCommand);
                        } else {
                            screen = 29;
                            clearItems();
                            clearCommands();
                            statusItem.setText(getString(7, 0));
                            append(statusItem);
                            addCommand(okCommand);
                            addCommand(cancelCommand);
                        }
                        break;
                    }
                    default:
                        break;
                }

                String errorText = statusItem.getText();
                String idName2 = idName;
                if (errorState == 1) {
                    errorText = getString(14, 0) + getString(15, 0) + getString(16, 0) + "\n" + getValue("ContactUs", config) + "\n";
                    if (!idName2.equals("")) {
                        errorText = errorText + idName2 + ":" + " " + userName + "\n" + getString(5, 1) + ":" + " " + password + "\n";
                    }
                    showErrorPage();
                    statusItem.setText(errorText);
                } else if (errorState == 2) {
                    errorText = getString(17, 0) + getString(15, 0) + "\n" + getValue("ContactUs", config) + "\n";
                    if (!idName2.equals("")) {
                        errorText = errorText + idName2 + ":" + " " + userName + "\n" + getString(5, 1) + ":" + " " + password + "\n";
                    }
                    showErrorPage();
                    statusItem.setText(errorText);
                }

                sleep(200);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        lastResult = null;
        finished = true;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    private void appendLog(String str) {
        if (str != null && !str.equals("")) {
            logItem.setText("--" + str + "\n" + logItem.getText());
        }
    }

    private void checkSession() {
        if (!searchById) {
            if (pendingScreen == 6) {
                transKey = "";
                screen = pendingScreen;
                showStatus();
                return;
            }
            if (pendingScreen == 9) {
                screen = 9;
                showStatus();
                return;
            }
        }
        String oldUserName = userName;
        int inCode = queryLiveInfo();
        if (inCode == -902) {
            inCode = queryLiveInfo();
        }
        if (inCode < -100 && inCode > -110) {
            useProxy = !useProxy;
            inCode = queryLiveInfo();
        }
        userName = oldUserName;
        if (inCode == 0) {
            appendLog(getString(21, 1));
            RecordStore store = null;
            for (int i = 0; i < storeSuffixes.length; i++) {
                try {
                    store = RecordStore.openRecordStore(recordPrefix + getValue("", config), storeModes[i], storeSuffixes[i]);
                    loadUserFromStore(store);
                } catch (Exception e) {
                }
                closeStore(store);
                if (userName != null && !"".equals(userName)) {
                    saveUser();
                    break;
                }
            }
            if ((mobile == null || "".equals(mobile)) && nextUrl != null && !"".equals(nextUrl)) {
                appendLog(getString(22, 1));
                if (verifyMobile()) {
                    saveUser();
                }
            }
        } else if (inCode == 1 && nextUrl != null && !"".equals(nextUrl)) {
            appendLog(getString(23, 1));
            if (verifyMobile()) {
                saveUser();
            }
        }

        if (inCode == -901) {
            if (pendingScreen == 6) {
                showErrorPage();
                statusItem.setText(getString(24, 1) + "\n" + getValue("ContactUs", config) + "\n");
            } else {
                showContactError();
            }
        } else if (inCode == -7 || inCode == -9 || inCode == -12 || inCode == -13
                || inCode == -14 || inCode == -15 || inCode == -16 || inCode == -17
                || inCode == -18 || inCode == -19 || inCode == -20) {
            showLogin();
        } else if (inCode < 0) {
            showErrorPage();
            statusItem.setText(getString(25, 1) + ":" + inCode + "\n" + getValue("ContactUs", config) + "\n");
        } else {
            if (pendingScreen == 6) {
                transKey = "";
                screen = pendingScreen;
                showStatus();
            } else if (pendingScreen == 9) {
                screen = 9;
                showStatus();
            } else {
                showProgress();
            }
        }
    }

    private int queryLiveInfo() {
        appendLog(getString(30, 1) + "" + getString(31, 1) + ":" + (useProxy ? getString(32, 1) : getString(33, 1)));
        StringBuffer sb = new StringBuffer();
        sb.append("" + orderId);
        sb.append("&mobile=" + mobile);
        sb.append("" + userName);
        sb.append("" + password);
        sb.append("&reg=" + registered);
        sb.append("" + installSource);
        sb.append("" + subscriberId);
        sb.append("&locale=" + locale[0]);
        Hashtable headers = new Hashtable();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        try {
            HttpRequest httpRequest = new HttpRequest(baseUrl + "gs/getliveinfo.do",
                    httpMethod, sb.toString(), headers, false);
            Hashtable ht = HttpRequest.execute(httpRequest, useProxy, "");
            String sContentType = ht.get("contType").toString();
            if (sContentType != null && sContentType.indexOf("audio/midi") < 0) {
                return -902;
            }
            byte[] bytes = (byte[]) ht.get("data");
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            DataInputStream dis = new DataInputStream(bis);
            int code = dis.readInt();
            if (code == 0) {
                Vector suffixes = new Vector();
                Vector modes = new Vector();
                String mode = null;
                while ((mode = dis.readUTF()) != null && !"".equals(mode)) {
                    modes.addElement(mode);
                    String suffix = dis.readUTF();
                    if (suffix == null || "".equals(suffix)) {
                        break;
                    }
                    suffixes.addElement(suffix);
                }
                nextUrl = dis.readUTF();
                storeSuffixes = new String[suffixes.size()];
                storeModes = new String[modes.size()];
                modes.copyInto(storeModes);
                suffixes.copyInto(storeSuffixes);
            } else if (code == 1) {
                nextUrl = dis.readUTF();
            } else if (code == 2) {
                mobile = dis.readUTF();
                subscriberId = dis.readUTF();
            }
            dis.close();
            bis.close();
            return code;
        } catch (SecurityException se) {
            return -901;
        } catch (Exception ex) {
            return -106;
        }
    }

    private boolean verifyMobile() {
        boolean verified = false;
        Hashtable headers = new Hashtable();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        try {
            HttpRequest httpRequest = new HttpRequest(nextUrl, httpMethod, null, headers, false);
            byte[] bytes = (byte[]) HttpRequest.execute(httpRequest, useProxy, "").get("data");
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            DataInputStream dis = new DataInputStream(bis);
            int inCode = dis.readInt();
            if (inCode >= 0) {
                mobile = dis.readUTF();
                subscriberId = dis.readUTF();
                verified = true;
            }
            dis.close();
            bis.close();
        } catch (Exception e) {
        }
        return verified;
    }

    private void logIn() { //fill in transKey, uid
        if (transKey == null || "".equals(transKey)) {
            int i = 0;
            while (true) {
                appendLog(getString(26, 1));
                String userNameValue = userName;
                String passwordValue = password;
                String orderIdValue = orderId;
                String channelIdValue = channelId;
                String installSourceValue = installSource;
                boolean proxyFlag = useProxy;
                String retString = null;
                if (userNameValue == null || passwordValue == null || orderIdValue == null || orderIdValue.equals("")
                        || channelIdValue == null) {
                    retString = "-1," + getString(29, 1);
                } else {
                    if (installSourceValue == null) {
                        installSourceValue = "";
                    }
                    Hashtable hashtable = new Hashtable();
                    hashtable.put("api.url", baseUrl + "gs/login.do");
                    hashtable.put("", userNameValue);
                    hashtable.put("", passwordValue);
                    hashtable.put("", orderIdValue);
                    hashtable.put("", channelIdValue);
                    hashtable.put("", installSourceValue);
                    retString = postRequest(hashtable, proxyFlag, httpMethod);
                }

                int errorCode = parseResultCode(retString);
                int resultCode;
                if (errorCode < 0) {
                    transKey = "";
                    resultCode = errorCode;
                } else {
                    String trans = getField(retString, 2);
                    if (trans == null) {
                        transKey = "";
                        resultCode = -1;
                    } else {
                        transKey = trans;
                        uid = getField(retString, 3);
                        saveUser();
                        resultCode = errorCode;
                    }
                }
                if (resultCode != -100 && resultCode != -106) {
                    if (resultCode < 0) {
                        showLogin();
                        return;
                    }
                    break;
                }
                //网络错误时换另一种连接方式再试一次
                if (i >= 1) {
                    showErrorPage();
                    statusItem.setText(getString(24, 1) + resultCode + "\n" + getValue("ContactUs", config) + "\n");
                    return;
                }
                useProxy = !useProxy;
                i++;
            }
        }
        switch (actionType) {
            case 2:
                confirmed = true;
                running = false;
                return;
            case 14:
                screen = 14;
                clearItems();
                clearCommands();
                logItem.setText("");
                append(logItem);
                return;
            case 17: //充值卡、短信充话费之前
                if (payType == 4) {
                    amount = 0;
                    try {
                        amount = Integer.parseInt(countField.getString());
                    } catch (Exception e) {
                    }
                    if (amount <= 0) {
                        statusItem.setText(getString(13, 1));
                        startPayment();
                        break;
                    }
                }
                screen = 17;
                clearItems();
                clearCommands();
                String str2 = getString(14, 1) + "\n";
                if (payType == 3) {
                    str2 += getString(15, 1) + "\n" + "" + "\n" + getString(16, 1) + "\n" + getString(17, 1);
                }
                statusItem.setText(str2);
                append(statusItem);
                append(logItem);
                return;
            case 24:
                screen = 24;
                clearItems();
                clearCommands();
                statusItem.setText(replaceToken(getString(20, 1), "$(str)", getValue("sentName", config)));
                append(statusItem);
                break;
            default:
                break;
        }
    }

    private int requestPayInfo(int payType) {
        putCount(recordKey, paidAmount);
        StringBuffer sb = new StringBuffer();
        sb.append("" + getValue("", config));
        sb.append("" + orderId);
        sb.append("" + appVersion);
        sb.append("" + installSource);
        sb.append("" + subscriberId);
        sb.append("" + channelId);
        sb.append("" + goodsName);
        sb.append("");
        sb.append("" + recordKey);
        sb.append("" + smsMode);
        sb.append("" + payAmount);
        sb.append("" + payType);
        sb.append("" + userName);
        sb.append("" + password);
        sb.append("&key=" + transKey);
        sb.append("&mobile=" + mobile);
        sb.append("&sms=" + successCount);
        sb.append("" + lastTime);
        sb.append("&lastct=" + lastContent);
        sb.append("&locale=" + locale[0]);
        if (httpMethod.equals("POST")) {
            sb.append("&platform=" + platform);
            sb.append("&profiles=" + profiles);
            sb.append("&configuration=" + configuration);
            sb.append("" + pimVersion);
            sb.append("" + smscNumber);
            sb.append("" + extraProp);
        }
        if (smsType != null && !smsType.equals("")) {
            sb.append("&sms_type=" + smsType);
            sb.append("&apid=" + appId);
        }
        Hashtable headers = new Hashtable();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        HttpRequest httpRequest = new HttpRequest(baseUrl + "gs/getinfo.do",
                httpMethod, sb.toString(), headers, false);
        Hashtable retHashtable;
        try {
            appendLog(getString(11, 0));
            retHashtable = HttpRequest.execute(httpRequest, useProxy, "");
            String sContentType = retHashtable.get("contType").toString();
            if (sContentType != null && sContentType.indexOf("audio/midi") < 0) {
                return -902;
            }
        } catch (SecurityException se) {
            appendLog(getString(40, 1));
            return -901;
        } catch (Exception ex) {
            appendLog(getString(39, 1) + ": " + getString(38, 1));
            return -106;
        }
        if (retHashtable == null) {
            appendLog(getString(39, 1) + ": -4 " + getString(37, 1));
            return -4;
        }
        int respCode = Integer.parseInt(retHashtable.get("respCode").toString());
        if (respCode >= 200 && respCode <= 299 && retHashtable.get("data") != null) {
            successCount = 0;
            saveCache();
            byte[] bytes = (byte[]) retHashtable.get("data");
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            DataInputStream dis = new DataInputStream(bis);
            try {
                appendLog(getString(60, 1));
                int typeCode = dis.readInt();
                String key;
                while ((key = dis.readUTF()) != null && !"".equals(key)) {
                    String value = dis.readUTF();
                    responseParams.put(key, value);
                }
                dis.close();
                bis.close();
                appendLog(getString(36, 1));
                return typeCode;
            } catch (Exception ex) {
                ex.printStackTrace();
                appendLog(getString(39, 1) + ": -6 " + getString(35, 1) + ":" + ex);
                return -6;
            }
        }
        appendLog(getString(39, 1) + ": -5 " + getString(34, 1));
        appendLog("respCode==" + respCode);
        return -5;
    }

    private void handlePayResult() {
        int inCode = requestPayInfo(payType);
        if (inCode == -902) {
            inCode = requestPayInfo(payType);
        }
        if (inCode == -106) {
            useProxy = !useProxy;
            inCode = requestPayInfo(payType);
        }
        String userNameValue = getValue("", responseParams);
        String password2 = getValue("", responseParams);
        String tkey = getValue("key", responseParams);
        if (userNameValue != null && !"".equals(userNameValue)) {
            userName = userNameValue;
            password = password2;
            saveUser();
            if (!idType.equals("noid")) {
                statusItem.setText(idName + ":" + " " + userName + "\n" + getString(5, 1) + ":" + " " + password + "\n");
            }
        }
        transKey = tkey;
        lastContent = "";
        payType = inCode;
        switch (inCode) {
            case -901:
                showContactError();
                return;
            case -20:
            case -19:
            case -18:
            case -17:
            case -16:
            case -15:
            case -14:
            case -13:
            case -12:
            case -9:
            case -7:
                showLogin();
                return;
            case 0: {
                int state = Integer.parseInt((String) responseParams.get("status"));
                if (state >= 0) {
                    int currentConsume = Integer.parseInt(getValue("consume", responseParams));
                    String currentBalance = getValue("balance", responseParams);
                    totalAmount += currentConsume;
                    lastTime = System.currentTimeMillis();
                    saveUser();
                    putCount(recordKey, payAmount);
                    String message3 = getString(5, 0) + "\n";
                    if (!idType.equals("noid")) {
                        message3 = message3 + idName + ":" + " " + userName + "\n" + getString(5, 1) + ":" + " " + password + "\n";
                        if (!coinName.equals("")) {
                            message3 = message3 + getString(41, 1) + ":" + currentConsume + coinName + "\n"
                                    + getString(42, 1) + ":" + currentBalance + coinName + "\n";
                        } else {
                            message3 = message3 + getString(41, 1) + ":" + formatPrice(currentConsume) + "\n"
                                    + getString(42, 1) + ":" + formatPrice(Integer.parseInt(currentBalance)) + "\n";
                        }
                        message3 = message3 + getValue("lidmsg", responseParams);
                    }
                    statusItem.setText(message3);
                    showResult();
                    return;
                }
                showErrorPage();
                statusItem.setText(getValue("msg", responseParams) + "\n" + getValue("ContactUs", config) + "\n");
                return;
            }
            case 2: //发送msg给用户
                price = getValue("price", responseParams);
                unitPrice = Integer.parseInt(getValue("", responseParams));
                totalTimes = Integer.parseInt(getValue("times", responseParams));
                shortCode = getValue("shortcode", responseParams);
                smsContent = getValue("content", responseParams);
                showSmsProgress();
                return;
            case 3: { //充值卡相关
                if (idType.equals("noid")) {
                    showErrorPage();
                    statusItem.setText(getString(4, 0) + "" + inCode + "\n" + getValue("ContactUs", config) + "\n");
                    return;
                }
                String str = getValue("", responseParams);
                String str3 = getValue("", responseParams);
                String[] temp = splitString(str, ",");
                String[] cards = splitString(str3, ",");
                payUrl = getValue("payurl", responseParams);
                checkUrl = getValue("checkurl", responseParams);
                amounts = new int[temp.length];
                for (int i = 0; i < temp.length; i++) {
                    amounts[i] = Integer.parseInt(temp[i]);
                }
                String[] items = new String[cards.length + 1];
                System.arraycopy(cards, 0, items, 0, cards.length);
                items[cards.length] = getString(2, 1);
                itemChoice = new ChoiceGroup(null, Choice.EXCLUSIVE, items, null);
                nameField.setString("");
                contactField.setString("");
                showAmountChoice();
                return;
            }
            case 4:
                if (idType.equals("noid")) {
                    showErrorPage();
                    statusItem.setText(getString(4, 0) + "" + inCode + "\n" + getValue("ContactUs", config) + "\n");
                    return;
                }
                payUrl = getValue("payurl", responseParams);
                checkUrl = getValue("checkurl", responseParams);
                statusItem.setText("");
                nameField.setString("");
                contactField.setString("");
                startPayment();
                return;
            case 5:
                saveUser();
                putCount(recordKey, payAmount);
                statusItem.setText(getValue("msg", responseParams));
                showResult();
                return;
            default:
                showErrorPage();
                statusItem.setText(getString(4, 0) + "" + inCode + "\n" + getValue("ContactUs", config) + "\n");
                return;
        }
    }

    private void submitSmsOrder() { //充值卡
        String name = idName + ":" + " " + userName + "\n";
        String message2 = name + getString(5, 1) + ":" + " " + password + "\n";
        try {
            appendLog(getString(43, 1));
            String[] result = submitChargeOrder(transKey, orderId, appVersion, channelId, "" + amount,
                    nameField.getString(), contactField.getString(), payUrl, useProxy, httpMethod);
            int inCode = Integer.parseInt(result[0]);
            if (payType == 3) {
                if (inCode == -425 || inCode == -417 || inCode == -422 || inCode == -415) { //收集更多充值卡信息
                    showIdForm();
                    insert(0, new StringItem("", getString(44, 1)));
                    return;
                }
                if (inCode < 0) { //失败
                    appendLog(getString(45, 1) + ": " + inCode + "\n" + getString(46, 1) + getValue("ContactUs", config) + "\n");
                    showErrorPage();
                    statusItem.setText(message2);
                    return;
                }
                appendLog(getString(47, 1));
                String payId = result[2];
                int status;
                do { //轮询直到成功返回，或者失败返回
                    sleep(1000);
                    String[] query = queryOrder(payId, checkUrl, useProxy);
                    status = Integer.parseInt(query[0]);
                    if (status == 0) { //充值成功
                        appendLog(getString(48, 1));
                        lastContent = payType + "";
                        payType = 1;
                        lastResult = result;
                        showProgress();
                        return;
                    }
                } while (status == 2 || status == -423 || status == -419);
                if (status == -425 || status == -417 || status == -422 || status == -415) {
                    showIdForm();
                    insert(0, new StringItem("", getString(44, 1)));
                    return;
                }
                appendLog(getString(45, 1) + ": " + status + "\n" + getString(46, 1) + getValue("ContactUs", config) + "\n");
                showErrorPage();
                statusItem.setText(message2);
                return;
            }
            if (payType != 4) {
                return;
            }
            if (inCode >= 0) { //发送成功
                appendLog(getString(48, 1));
                lastContent = payType + "";
                payType = 1;
                lastResult = result;
                showProgress();
                return;
            }
            if (inCode == -425 || inCode == -417 || inCode == -422 || inCode == -415) {
                showIdForm();
                insert(0, new StringItem("", getString(44, 1)));
                return;
            }
            appendLog(getString(45, 1) + ": " + inCode + "\n" + getString(49, 1) + getValue("ContactUs", config) + "\n");
            showErrorPage();
            statusItem.setText(message2);
        } catch (Exception ex) {
            appendLog(getString(25, 1));
            showErrorPage();
        }
    }

    private void showSmsProgress() {
        String message = null;
        if (paidAmount > 0 && paidAmount < payAmount) {
            message = getValue("msg2", responseParams);
            if (message.endsWith("")) {
                message = getString(8, 0) + "" + getString(10, 0);
            }
            message = replaceToken(message, "$(str3)", price);
            message = replaceToken(message, "$(str2)", (totalTimes - sentCount) + "");
            message = replaceToken(message, "$(str1)", sentCount + "");
            message = message + "\n";
        } else {
            message = getValue("msg1", responseParams);
            if (message.equals("")) {
                message = getString(9, 0) + "" + getString(10, 0);
            }
            message = replaceToken(message, "$(str2)", price);
            message = replaceToken(message, "$(str1)", totalTimes + "");
            message = message + "\n";
        }

        if (!(userName == null || "".equals(userName) || idType.equals("noid"))) {
            message = message + idName + ":" + " " + userName + "\n" + getString(5, 1) + ":" + " " + password + "\n";
        }

        statusItem.setText(message);
        showSmsPrompt();
    }

    public void itemStateChanged(Item item) {
        if (item == actionChoice && (screen == 18 || screen == 23)) {
            try {
                int count = size();
                switch (actionChoice.getSelectedIndex()) {
                    case 0:
                        if (count > 1) {
                            if (get(count - 2) == passwordField) {
                                delete(size() - 2);
                                delete(size() - 2);
                            }
                        }
                        break;
                    case 1:
                        if (count > 1) {
                            if (get(count - 2) != passwordField) {
                                insert(size() - 1, userField);
                                insert(size() - 1, passwordField);
                            }
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
            }
        }
        if (item == actionChoice && screen == 5) {
            int count = size();
            switch (actionChoice.getSelectedIndex()) {
                case 0:
                    if (count > 0) {
                        if (get(count - 1) == passwordField) {
                            delete(count - 1);
                            delete(count - 2);
                            return;
                        }
                    }
                    break;
                case 1:
                    if (count > 0) {
                        if (get(count - 1) != passwordField) {
                            append(userField);
                            append(passwordField);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            statusItem.setText("");
            switch (screen) {
                case 1:
                    statusItem.setText("");
                    logItem.setText("");
                    if (idType.equals("noid")) {
                        payType = 2;
                        if (smsConfig != null && idType.equals("noid")) { //自助发短信充话费
                            unitPrice = Integer.parseInt(smsConfig[2]);
                            if (unitPrice == 0) {
                                unitPrice = payAmount;
                            }
                            price = formatPrice(unitPrice);
                            totalTimes = payAmount / unitPrice;
                            shortCode = smsConfig[0];
                            smsContent = replaceToken(smsConfig[1], "", orderId);
                            smsContent = replaceToken(smsContent, "", channelId);
                            smsContent = replaceToken(smsContent, "", recordKey);
                            showSmsProgress();
                            return;
                        }
                        startPurchase();
                        return;
                    }
                    payType = payMethods[methodChoice.getSelectedIndex()];
                    switch (payType) {
                        case 1: //account
                            actionType = 10;
                            showAccountForm();
                            break;
                        case 2: //SMS
                            startPurchase();
                            break;
                        case 3:
                        case 4:
                            pendingScreen = screen;
                            if ((mobile != null && !"".equals(mobile)) || !searchById) {
                                showProgress();
                                return;
                            }
                            proceedAuth();
                            break;
                        default:
                            return;
                    }
                    break;
                case 2:
                    confirmed = true;
                    if (lastResult != null && lastResult[3].equals("false")) {
                        screen = 26;
                        clearItems();
                        clearCommands();
                        statusItem.setText(lastResult[6]);
                        append(statusItem);
                        addCommand(okCommand);
                        addCommand(cancelCommand);
                        return;
                    }
                    running = false;
                    return;
                case 4:
                    return;
                case 5:
                    logItem.setText("");
                    transKey = "";
                    if (get(1) == actionChoice) {
                        switch (actionChoice.getSelectedIndex()) {
                            case 0:
                                resetAccount();
                                break;
                            case 1:
                                submitLogin();
                                return;
                            default:
                                return;
                        }
                        break;
                    }
                    submitLogin();
                    return;
                case 7:
                    confirmed = true;
                    finished = true;
                    running = false;
                    return;
                case 8: //login input
                    logItem.setText("");
                    submitLogin();
                    return;
                case 12:
                    switch (extraChoice.getSelectedIndex()) {
                        case 0:
                            useProxy = !useProxy;
                            startPurchase();
                            break;
                        case 1:
                            logItem.setText("");
                            payType = 2;
                            showProgress();
                            break;
                        case 2:
                            pendingScreen = screen;
                            payType = 3;
                            showProgress();
                            return;
                        default:
                            return;
                    }
                    break;
                case 15: {
                    screen = 13;
                    clearItems();
                    clearCommands();
                    String message = getValue("msg3", responseParams);
                    if (message.equals("")) {
                        message = getString(12, 0);
                    }
                    message = replaceToken(message, "$(str2)", price);
                    message = replaceToken(message, "$(str1)", Integer.toString(sentCount + 1));
                    statusItem.setText(message);
                    append(statusItem);
                    return;
                }
                case 16: {
                    int selection = itemChoice.getSelectedIndex();
                    if (selection == itemChoice.size() - 1) {
                        logItem.setText("");
                        startPurchase();
                        return;
                    }
                    amount = amounts[selection];
                    startPayment();
                    return;
                }
                case 18: //单次充值
                    logItem.setText("");
                    actionType = 17;
                    switch (actionChoice.getSelectedIndex()) {
                        case 0:
                            resetAccount();
                            break;
                        case 1:
                            submitLogin();
                            return;
                        default:
                            return;
                    }
                    break;
                case 19: //输入单次充值相关信息
                    actionType = 17;
                    logItem.setText("");
                    submitLogin();
                    return;
                case 20:
                    confirmed = false;
                    running = false;
                    return;
                case 23:
                    actionType = 24;
                    switch (actionChoice.getSelectedIndex()) {
                        case 0:
                            resetAccount();
                            break;
                        case 1:
                            submitLogin();
                            return;
                        default:
                            return;
                    }
                    break;
                case 25:
                    actionType = 24;
                    submitLogin();
                    break;
                case 26:
                case 29:
                    screen = 27;
                    statusItem.setText(getString(61, 1));
                    logItem.setText("");
                    showStatus();
                    return;
                case 28:
                    running = false;
                    return;
                default:
                    break;
            }
            return;
        }
        if (command == backCommand) {
            switch (screen) {
                case 3:
                case 4:
                case 5:
                case 7:
                case 8:
                    confirmed = false;
                    running = false;
                    break;
                default:
                    break;
            }
            return;
        }
        if (command == cancelCommand) {
            switch (screen) {
                case 1:
                case 3:
                case 12:
                case 23:
                case 25:
                    confirmed = false;
                    running = false;
                    return;
                case 5:
                    if (actionType == 2) {
                        confirmed = false;
                        running = false;
                        return;
                    }
                    String[] result = loadAccount(midlet, orderId);
                    userField.setString(result[0]);
                    passwordField.setString(result[1]);
                    showPayForm(); //抛弃刚才的设置，采用原有的账户信息。
                    return;
                case 7:
                    confirmed = false;
                    finished = true;
                    running = false;
                    return;
                case 14:
                    break;
                case 15:
                    showErrorPage();
                    return;
                case 16:
                    if (pendingScreen == 12) {
                        screen = 12;
                        clearItems();
                        clearCommands();
                        append(extraChoice);
                        addCommand(okCommand);
                        addCommand(cancelCommand);
                        return;
                    }
                    showPayForm();
                    return;
                case 18:
                case 19:
                    if (payType == 3) {
                        showAmountChoice();
                        return;
                    }
                    if (payType == 4) {
                        break;
                    }
                    return;
                case 26:
                case 29:
                    running = false;
                    return;
                default:
                    return;
            }
            showPayForm();
            return;
        }
        if (command == submitCommand) {
            statusItem.setText("");
            resetAccount();
        }
    }

    /////////////////////////////////////////////////////////////////////
    public static String xorDecode(String key, String source) {
        String decodedStr = "";
        try {
            while (key.getBytes().length < (source.getBytes().length / 2)) {
                key += key;
            }
            byte[] keyBytes = key.getBytes("UTF-8");
            for (int i = 0; i < (source.length() - 1); i += 2) {
                byte b = (byte) parseHex(source.substring(i, i + 2));
                int c = b ^ keyBytes[i / 2];
                decodedStr += ((char) c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decodedStr;
    }

    private void initComponents() {
        okCommand = new Command(getString(0, 0), Command.OK, 1);
        cancelCommand = new Command(getString(1, 0), Command.CANCEL, 1);
        backCommand = new Command(getString(2, 0), Command.CANCEL, 1);
        extraCommand = new Command(getString(3, 0), Command.OK, 1);
        new Command(getString(6, 1), Command.ITEM, 1);
        submitCommand = new Command(getString(7, 1), Command.ITEM, 1);
        statusItem = new StringItem("", "");
        logItem = new StringItem("", "");
        userField = new TextField(idName, userName, 10, TextField.ANY);
        passwordField = new TextField(getString(5, 1), password, 20, TextField.ANY);
        new TextField(getString(56, 1), "", 20, TextField.PHONENUMBER);
        nameField = new TextField("", "", 20, TextField.ANY);
        contactField = new TextField("", "", 20, TextField.ANY);
        countField = new TextField(getString(57, 1), "30", 20, TextField.DECIMAL);
        setCommandListener(this);
        setItemStateListener(this);
        ////////////////
        String keyp = getValue("keyp", config);
        if (keyp.equals("")) {
            errorState = stateNoConfig;
            return;
        }
        String appSeed = getValue("", config);
        if (appSeed.equals("")) {
            errorState = stateNoConfig;
            return;
        }
        baseUrl = xorDecode("orchid" + appSeed, keyp);
        idType = getValue("idType", config);
        idName = getValue("idName", config);
        coinName = getValue("coinName", config);
        if (idName.equals("") || coinName.equals("")) {
            idType = "noid";
        }
        ///////////////
        String localeValue = getValue("locale", config);
        if (localeValue.equals("")) {
            errorState = stateNoConfig;
            return;
        }
        String[] lv = splitString(localeValue, ",");
        if (lv.length != 3) {
            errorState = stateNoConfig;
            return;
        }
        locale = lv;
        String idFlag = getValue("isSearchID", config);
        if (!idFlag.equals("")) {
            if (idFlag.toLowerCase().equals("false")) {
                searchById = false;
            }
        }
        ///////////////
        String payMethod = getValue("payMethod", config);
        if (payMethod.equals("")) {
            errorState = stateNoConfig;
            return;
        }
        if (!idType.equals("noid")) {
            String[] value = splitString(payMethod, ",");
            payMethods = new int[value.length];
            String[] items = new String[value.length];
            for (int i = 0; i < value.length; i++) {
                try {
                    int id = Integer.parseInt(value[i]);
                    payMethods[i] = id;
                    switch (id) {
                        case 1:
                            items[i] = replaceToken(getString(1, 1), "$(str)", coinName);
                            break;
                        case 2:
                            items[i] = getString(2, 1);
                            break;
                        case 3:
                            items[i] = getString(3, 1);
                            break;
                        case 4:
                            items[i] = getString(4, 1);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            methodChoice = new ChoiceGroup(getString(0, 1), Choice.EXCLUSIVE, items, null);
            String[] items2 = {"", "", "", ""};
            itemChoice = new ChoiceGroup(null, Choice.EXCLUSIVE, items2, null);
            String[] items3 = {getString(7, 1) + idName,
                replaceToken(getString(58, 1), "$(str)", idName)};
            actionChoice = new ChoiceGroup("", Choice.EXCLUSIVE, items3, null);
        }
        ///////////
        if (idType.equals("noid")) {
            String keys = getValue("keys", config);
            if (keys != null && keys.length() > 0) {
                String ds = xorDecode("orchid" + appSeed + "sms", keys);
                if (ds.length() > 0) {
                    String[] parts = splitString(ds, ",");
                    if (parts != null && parts.length == 3) {
                        smsConfig = parts;
                    }
                }
            }
        }
    }

    private void clearItems() {
        int limit = size();
        for (int i = limit - 1; i >= 0; i--) {
            delete(i);
        }
    }

    /////////////////////////////////interface////////////////////////////////////////////
    private void resetSession(String orderId) {
        actionType = 0;
        screen = 0;
        finished = false;
        confirmed = false;
        sentCount = 0;
        logItem.setText("");
        String[] account = loadAccount(midlet, orderId);
        userField.setString(account[0]);
        passwordField.setString(account[1]);
    }

    public String formatPrice(int price) {
        if (locale[1] == null || locale[1].equals("") || locale[2] == null || locale[2].equals("")) {
            errorState = stateNoConfig;
            return "";
        } else {
            String text = null;
            int rate = Integer.parseInt(locale[2]);
            if (locale[1].equals("")) {
                int whole = price / 100;
                int cents = 0;
                if ((cents = price % 100) < 10) {
                    text = whole + ".0" + cents + locale[1];
                } else {
                    text = whole + "." + cents + locale[1];
                }
            } else {
                int whole = price * rate / 100;
                int remainder = (price * rate) % 100;
                //四舍五入
                int rounded = whole + ((remainder >= 50) ? 1 : 0);
                text = locale[1] + " " + rounded;
            }
            return text;
        }
    }

    private static int getCount(String key) {
        Object ret = counts.get(key);
        return (ret != null) ? ((Integer) ret).intValue() : 0;
    }

    private static long getTime(String key) {
        Object ret = times.get(key);
        return (ret != null) ? ((Long) ret).longValue() : System.currentTimeMillis();
    }

    public static boolean isCountReached(String channel, int price) {
        if (getCount(channel) >= price) {
            return true;
        }
        return false;
    }

    public static String[] getSessionState() {
        try {
            loadUser();
        } catch (Exception ex) {
        }
        return new String[]{userName, password, transKey, uid, useProxy + "", mobile, subscriberId};
    }

    public static void setUserInfo(String newUserName, String newPassword, boolean proxy) {
        userName = newUserName;
        password = newPassword;
        useProxy = proxy;
        saveUser();
    }

    public static String[] loadAccount(MIDlet m, String orderId) {
        try {
            loadUser();
        } catch (Exception e) {
        }
        try {
            if (userName == null || userName.equals("")) {
                readAppProperties(m);
                if (appKey != null && !appKey.equals("") && orderId != null
                        && !orderId.equals("")) {
                    String appKeyValue = orderId + channelId;
                    while (appKeyValue.length() < (appKey.length() / 2)) {
                        appKeyValue += orderId;
                    }
                    byte[] keyBytes = appKeyValue.getBytes();
                    String value = "";
                    for (int i = 0; i < (appKey.length() - 1); i += 2) {
                        byte b = (byte) parseHex(appKey.substring(i, i + 2));
                        int c = b ^ keyBytes[i / 2];
                        value += ((char) c);
                    }
                    userName = value.substring(0, value.indexOf("@"));
                    password = value.substring(value.indexOf("@") + 1, value.length());
                }
            }
        } catch (Exception e) {
        }
        return new String[]{userName, password, transKey, uid, useProxy + "", mobile, subscriberId};
    }

    public static int parseHex(String hex) {
        if (hex == null || hex.length() < 1) {
            return 0;
        }
        int result = 0;
        int position = 1;
        char c;
        for (int i = hex.length() - 1; i > -1; i--) {
            c = hex.charAt(i);
            for (int j = 0; j < hexDigits.length; j++) {
                if (hexDigits[j] == c) {
                    result += position * j;
                    position = position << 4;
                    break;
                }
            }
        }
        return result;
    }

    private static void closeStore(final RecordStore store) {
        if (store == null) {
            return;
        }
        try {
            store.closeRecordStore();
        } catch (RecordStoreNotOpenException ex) {
            ex.printStackTrace();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    private static byte[] readWriteRecord(int recordID, byte[] data, String recordName) throws RecordStoreException {
        byte[] result = null;
        RecordStore store = RecordStore.openRecordStore(recordName, false);
        if (data == null) {
            int len = store.getRecordSize(recordID);
            result = new byte[len];
            store.getRecord(recordID, result, 0);
        } else {
            store.setRecord(recordID, data, 0, data.length);
        }
        closeStore(store);
        return result;
    }

    private void saveCache() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        int limit = cache.size();
        Enumeration e = cache.keys();
        try {
            dos.writeInt(limit);
            dos.writeInt(successCount);
            dos.writeInt(totalCount);
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                byte[] entry = (byte[]) cache.get(key);
                dos.writeUTF(key);
                dos.writeInt(entry.length);
                dos.write(entry);
            }
            byte[] data = baos.toByteArray();
            readWriteRecord(3, data, "gil_api_private");
            dos.close();
            baos.close();
        } catch (Exception ex) {
            errorState = stateFail;
        }
    }

    private void loadCache() {
        try {
            byte[] data = readWriteRecord(3, null, "gil_api_private");
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);
            int limit = dis.readInt();
            successCount = dis.readInt();
            totalCount = dis.readInt();
            for (int i = 0; i < limit; i++) {
                String key = dis.readUTF();
                int len = dis.readInt();
                byte[] value = new byte[len];
                dis.readFully(value);
                cache.put(key, value);
            }
            dis.close();
            bis.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private boolean loadCachedPayment(String key) {
        Object cacheBytes = cache.get(key);
        if (cacheBytes == null) {
            return false;
        }
        byte[] data = (byte[]) cacheBytes;
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);
            shortCode = dis.readUTF();
            smsContent = dis.readUTF();
            unitPrice = dis.readInt();
            sentCount = dis.readInt();
            totalTimes = dis.readInt();
            price = dis.readUTF();
            dis.close();
            bis.close();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    private void saveCachedPayment(String key) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(shortCode);
            dos.writeUTF(smsContent);
            dos.writeInt(unitPrice);
            dos.writeInt(sentCount);
            dos.writeInt(totalTimes);
            dos.writeUTF(price);
            byte[] data = baos.toByteArray();
            cache.put(key, data);
            dos.close();
            baos.close();
            saveCache();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void saveCounts() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        int limit = counts.size();
        Enumeration e = counts.keys();
        try {
            dos.writeInt(limit);
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                int value = getCount(key);
                long time = getTime(key);
                dos.writeUTF(key);
                dos.writeInt(value);
                dos.writeLong(time);
            }
            byte[] data = baos.toByteArray();
            readWriteRecord(1, data, "gil_api_private");
            dos.close();
            baos.close();
        } catch (Exception ex) {
            errorState = stateFail;
        }
    }

    private static void loadCounts() throws IOException, RecordStoreException {
        byte[] data = readWriteRecord(1, null, "gil_api_private");
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bis);
        int limit = dis.readInt();
        for (int i = 0; i < limit; i++) {
            String key = dis.readUTF();
            int value = dis.readInt();
            long time = dis.readLong();
            counts.put(key, new Integer(value));
            times.put(key, new Long(time));
        }
        dis.close();
        bis.close();
    }

    public static void putCount(final String channelId, final int fee) {
        counts.put(channelId, new Integer(fee));
        saveCounts();
    }

    private static void saveUser() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        byte[] data = null;
        try {
            if (userName != null && userName.length() > 0) {
                userName.trim();
            }
            if (password != null && password.length() > 0) {
                password.trim();
            }
            dos.writeUTF(userName);
            dos.writeUTF(password);
            dos.writeBoolean(useProxy);
            dos.writeBoolean(useProxy);
            dos.writeUTF(mobile);
            dos.writeInt(totalAmount);
            dos.writeUTF(subscriberId);
            data = baos.toByteArray();
            readWriteRecord(2, data, "gil_api_private");
            dos.close();
            baos.close();
        } catch (Exception ex) {
            errorState = stateFail;
        }
        try {
            if (storeOk) {
                RecordStore store = RecordStore.openRecordStore(recordPrefix + getValue("", config), false, RecordStore.AUTHMODE_ANY, false);
                if (data == null) {
                    byte[] current = new byte[store.getRecordSize(2)];
                    store.getRecord(2, current, 0);
                } else {
                    store.setRecord(2, data, 0, data.length);
                }
                closeStore(store);
            }
        } catch (Exception ex) {
        }
    }

    private static String getValue(String key, Hashtable hashtable) {
        Object ret = hashtable.get(key);
        return (ret == null) ? "" : (String) ret;
    }

    private static String getString(int index, int lang) {
        String str = "";
        try {
            switch (lang) {
                case 0:
                    str = strings1.elementAt(index).toString();
                    break;
                case 1:
                    str = strings2.elementAt(index).toString();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
        return str;
    }

    private static void loadUser() throws IOException, RecordStoreException {
        byte[] data = readWriteRecord(2, null, "gil_api_private");
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bis);
        userName = dis.readUTF();
        password = dis.readUTF();
        useProxy = dis.readBoolean();
        dis.readBoolean();
        mobile = dis.readUTF();
        totalAmount = dis.readInt();
        subscriberId = dis.readUTF();
        dis.close();
        bis.close();
        try {
            if ((userName == null || userName.equals(""))
                    && getValue("proxy", config).toLowerCase().equals("true")) {
                useProxy = true;
            }
            if (getValue("method", config).toLowerCase().equals("get")) {
                httpMethod = "GET";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadUserFromStore(final RecordStore store) {
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(store.getRecord(2));
            DataInputStream dis = new DataInputStream(bis);
            userName = dis.readUTF();
            password = dis.readUTF();
            useProxy = dis.readBoolean();
            dis.readBoolean();
            mobile = dis.readUTF();
            dis.readInt();
            subscriberId = dis.readUTF();
            dis.close();
            bis.close();
        } catch (Throwable ex) {
            throw PayForm.<RuntimeException>rethrow(ex);
        }
    }

    //原样抛出异常，不需要声明受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static String readResource(String resourceName) {
        String value = "";
        InputStream is = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        byte[] buffer = new byte[1024];
        try {
            is = value.getClass().getResourceAsStream(resourceName);
            if (is != null) {
                while (true) {
                    int reallyRead = is.read(buffer);
                    if (reallyRead <= 0) {
                        break;
                    }
                    dos.write(buffer, 0, reallyRead);
                }
                value = new String(baos.toByteArray(), "UTF-8");
                is.close();
            }
            dos.close();
            baos.close();
        } catch (Exception ex) {
            errorState = stateNoConfig;
            ex.printStackTrace();
        }
        return value;
    }

    public static void readAppProperties(MIDlet m) {
        channelId = m.getAppProperty("");
        if (channelId == null) {
            channelId = "0";
        } else {
            channelId = channelId.trim();
        }
        installSource = m.getAppProperty("");
        if (installSource == null || installSource.equals("")) {
            installSource = m.getAppProperty("MIDlet-Install-Notify");
            if (installSource != null) {
                int startIndex = installSource.indexOf("") + 3;
                if (startIndex >= 0) {
                    int endIndex = installSource.indexOf("&", startIndex);
                    if (endIndex >= 0) {
                        installSource = installSource.substring(startIndex, endIndex);
                    } else {
                        installSource = "untrust";
                    }
                } else {
                    installSource = "untrust";
                }
            } else {
                installSource = "untrust";
            }
        }
        appVersion = m.getAppProperty("MIDlet-Version");
        if (appVersion == null) {
            appVersion = "1";
        } else {
            appVersion = appVersion.trim();
        }
        appKey = m.getAppProperty("key");
        platform = System.getProperty("microedition.platform");
        profiles = System.getProperty("microedition.profiles");
        configuration = System.getProperty("microedition.configuration");
        pimVersion = System.getProperty("microedition.pim.version");
        smscNumber = System.getProperty("wireless.messaging.sms.smsc");
        smsType = m.getAppProperty("sms_type");
        appId = m.getAppProperty("ApplicationID");
    }

    public static String getVersion() {
        return "1.5.6";
    }

    public static boolean sendSmsMessage(String shortCode, String smsCoding) {
        if (shortCode == null || "".equals(shortCode.trim())) {
            return false;
        }
        if (smsCoding == null || "".equals(smsCoding.trim())) {
            return false;
        }
        String dest = "sms://" + shortCode;
        MessageConnection mc = null;
        boolean noSend = false;
        try {
            mc = (MessageConnection) Connector.open(dest);
            TextMessage tm = (TextMessage) mc.newMessage(MessageConnection.TEXT_MESSAGE);
            tm.setAddress(dest);
            tm.setPayloadText(smsCoding);
            mc.send(tm);
            //send(null)抛出异常时才视为发送成功
            try {
                mc.send(null);
            } catch (Exception ex) {
                noSend = true;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
            if (mc != null) {
                try {
                    mc.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return noSend;
    }

    public static void registerOrLogin(MIDlet m, Displayable lastScreen, String orderId) {
        Display display = Display.getDisplay(m);
        instance = new PayForm(m);
        instance.resetSession(orderId);
        readAppProperties(m);
        if (idType.equals("noid")) {
            instance.showErrorPage();
            instance.statusItem.setText(getString(18, 0) + "\n" + getValue("ContactUs", config));
        } else {
            instance.actionType = 2;
            instance.showAccountForm();
        }
        instance.running = true;
        instance.orderId = orderId;
        instance.startRun();
        display.setCurrent(instance);
        while (!instance.finished) {
            sleep(300);
        }
        display.setCurrent(lastScreen);
    }

    public static boolean purchaseWithAmount(MIDlet m,
            Displayable lastScreen,
            String message,
            String orderId,
            String recordKey,
            String payMode,
            int payAmount,
            boolean verifyId) {
        if (isCountReached(recordKey, payAmount)) {
            return true;
        }
        Display display = Display.getDisplay(m);
        instance = new PayForm(m);
        readAppProperties(m);
        instance.resetSession(orderId);
        instance.running = true;
        instance.recordKey = recordKey;
        instance.smsMode = payMode;
        instance.orderId = orderId;
        instance.paidAmount = getCount(recordKey);
        lastTime = getTime(recordKey);
        instance.payAmount = payAmount;
        instance.payMessage = message;
        String str = instance.formatPrice(instance.payAmount);
        boolean priceOk = true;
        if (!coinName.equals("") && !idType.equals("noid")) {
            try {
                coinRate = Integer.parseInt(getValue("", config));
                int value = instance.payAmount * 100 / coinRate;
                str = value + coinName + "(" + str + ")";
            } catch (Exception e) {
                errorState = stateNoConfig;
                priceOk = false;
            }
        }
        if (priceOk) {
            if (getValue("payMsg", config).equals("")) {
                instance.payMessage += "\n" + replaceToken(getString(6, 0), "$(str)", str);
            } else {
                instance.payMessage += "\n" + getValue("payMsg", config);
            }
        }

        instance.startRun();
        if (errorState > 0) {
            instance.showErrorPage();
        } else if (instance.paidAmount > 0 && instance.paidAmount < instance.payAmount) {
            if (instance.loadCachedPayment(recordKey)) {
                instance.showSmsProgress();
                instance.statusItem.setText(message + "\n" + instance.statusItem.getText());
            } else {
                instance.showPayForm();
            }
        } else {
            instance.showPayForm();
        }
        display.setCurrent(instance);
        while (!instance.finished) {
            sleep(500);
        }
        display.setCurrent(lastScreen);
        return instance.confirmed;
    }

    public static boolean showMessageDialog(MIDlet m,
            Displayable lastScreen,
            String message) {
        Display display = Display.getDisplay(m);
        instance = new PayForm(m);
        instance.resetSession("");
        instance.statusItem = new StringItem("", message);
        instance.screen = 7;
        instance.clearItems();
        instance.clearCommands();
        instance.append(instance.statusItem);
        instance.addCommand(instance.okCommand);
        instance.addCommand(instance.cancelCommand);
        display.setCurrent(instance);
        while (!instance.finished) {
            sleep(300);
        }
        display.setCurrent(lastScreen);
        return instance.confirmed;
    }

    public static byte[] requestBinaryResult(MIDlet m,
            Displayable lastScreen,
            String orderId,
            String extraData) {
        Display display = Display.getDisplay(m);
        instance = new PayForm(m);
        instance.resetSession(orderId);
        instance.orderId = orderId;
        instance.extraData = extraData;
        if (idType.equals("noid")) {
            instance.showErrorPage();
            instance.statusItem.setText(getString(18, 0) + "\n" + getValue("ContactUs", config) + "\n");
        } else {
            instance.screen = 21;
            instance.clearItems();
            instance.clearCommands();
            instance.statusItem.setText(getString(18, 1));
            instance.append(instance.statusItem);
        }
        instance.startRun();
        display.setCurrent(instance);
        while (!instance.finished) {
            sleep(300);
        }
        display.setCurrent(lastScreen);
        return instance.resultData;
    }

    public static boolean submitScore(MIDlet m,
            Displayable lastScreen,
            String message,
            String orderId,
            String score,
            String scoreMessage) {
        Display display = Display.getDisplay(m);
        instance = new PayForm(m);
        instance.resetSession(orderId);
        readAppProperties(m);
        if (idType.equals("noid")) {
            instance.showErrorPage();
            instance.statusItem.setText(getString(18, 0) + "\n" + getValue("ContactUs", config) + "\n");
        } else {
            instance.payMessage = message;
            instance.orderId = orderId;
            instance.score = score;
            instance.message = scoreMessage;
            if (userName != null && !"".equals(userName)) {
                instance.screen = 25;
                instance.clearItems();
                instance.clearCommands();
                instance.statusItem.setText(instance.payMessage);
                instance.append(instance.statusItem);
                instance.append(instance.userField);
                instance.append(instance.passwordField);
                instance.append(idName.equals("") ? "" : (idName + replaceToken(getString(19, 1), "$(str)", getValue("sentName", config))));
                instance.addCommand(instance.okCommand);
                instance.addCommand(instance.cancelCommand);
            } else {
                instance.screen = 23;
                instance.clearItems();
                instance.clearCommands();
                instance.statusItem.setText(instance.payMessage);
                instance.append(instance.statusItem);
                instance.append(instance.actionChoice);
                instance.append(idName.equals("") ? "" : (idName + replaceToken(getString(19, 1), "$(str)", getValue("sentName", config))));
                instance.addCommand(instance.okCommand);
                instance.addCommand(instance.cancelCommand);
            }
        }
        instance.startRun();
        display.setCurrent(instance);
        while (!instance.finished) {
            sleep(500);
        }
        display.setCurrent(lastScreen);
        return instance.confirmed;
    }

    public static String replaceToken(String original, String oldToken, String newToken) {
        if (null == original || "".equals(original)
                || null == oldToken || "".equals(oldToken)) {
            return original;
        }
        String source = "";
        int start = 0;
        int end = 0;
        while ((end = original.indexOf(oldToken, start)) != -1) {
            source = source + original.substring(start, end);
            source = source + newToken;
            start = end + oldToken.length();
        }
        if (start != original.length()) {
            source = source + original.substring(start);
        }
        return source;
    }

    /**
     * http请求返回http应答内容
     * @param params Hashtable 请求参数,必须包含的属性:api.url
     * @param useProxy boolean 用来标示是否使用代理服务器
     * @param httpMethod String 用来标示使用"POST"方式或者"GET"方式
     * @return String 形如"-xx,xxxxx"的字符串,说明发生了异常
     * 异常码列表：
     * <UL>
     * <LI>-100 responseCode错误或无数据
     * <LI>-101 params is null
     * <LI>-105 params do not contain [api.url]
     * <LI>-106 出现异常
     * <LI>-107 重试后数据仍然错误
     * <LI>-901 用户取消
     * </UL>
     */
    public static String postRequest(Hashtable params, boolean useProxy, String httpMethod) {
        if (params == null) {
            return "-101,Params is null";
        }
        try {
            String url = "";
            String mergedParamData = "";
            Enumeration enu = params.keys();
            while (enu.hasMoreElements()) {
                String key = (String) enu.nextElement();
                String value = (String) params.get(key);
                if (key.equals("api.url")) {
                    url = value;
                } else {
                    mergedParamData += key + "=" + value + "&";
                }
            }
            if (url == null || url.equals("")) {
                return "-105,No [api.url] in the Hashtable";
            }

            byte[] byteRet = null;
            Hashtable hashtable;

            Hashtable headers = new Hashtable();
            headers.put("Content-Type", "application/x-www-form-urlencoded");
            HttpRequest httpRequest =
                    new HttpRequest(url, httpMethod, mergedParamData, headers, false);
            try {
                hashtable = HttpRequest.execute(httpRequest, useProxy, "");
                int responseCode = Integer.parseInt(hashtable.get("respCode").toString());
                if (hashtable == null || responseCode < 200 || responseCode > 299) {
                    return "-100,ResponseCode=" + responseCode;
                }
                byteRet = (byte[]) hashtable.get("data");
            } catch (SecurityException se) {
                return "-901,user canceled";
            } catch (Exception e) {
                e.printStackTrace();
                return "-106,Exception:" + e.toString();
            }
            if (byteRet == null) {
                return "-100,byteRet==null";
            } else {
                try {
                    String temp;
                    try {
                        temp = new String(byteRet, "UTF-8");
                    } catch (Exception ex) {
                        temp = new String(byteRet);
                    }
                    if (!retryEnabled) {
                        return temp;
                    }
                    if (errRetry == parseResultCode(temp)) {
                        if (!retried) {
                            retried = true;
                            return postRequest(params, useProxy, httpMethod);
                        } else { //bad Data: retried and Failed !
                            retried = false;
                            return "-107,Get The Wrong Data:" + temp;
                        }
                    } else {
                        retried = false;
                        return temp;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return "-106,Excepion:" + ex.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "-106,Excepion:" + e.toString();
        }
    }

    public static String[] splitString(String orgString, String split) {
        if (orgString == null || orgString.trim().length() == 0 || split == null) {
            return null;
        }
        if (orgString.equals("") || split.equals("")) {
            return null;
        }

        try {
            int start = 0;
            Vector tmpVector = new Vector();
            int pos = 0;
            String[] retArray = null;

            pos = orgString.indexOf(split);
            if (pos == -1) {
                retArray = new String[1];
                retArray[0] = orgString;
                return retArray;
            }

            while ((pos < orgString.length()) && (pos != -1)) {
                tmpVector.addElement(orgString.substring(start, pos));
                start = pos + split.length();
                pos = orgString.indexOf(split, start);
            }
            tmpVector.addElement(orgString.substring(start));

            retArray = new String[tmpVector.size()];
            tmpVector.copyInto(retArray);
            return retArray;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getField(String resultString, int id) {
        if (id <= 0) {
            return null;
        }
        if (resultString.indexOf(",") < 0) {
            return null;
        }
        String[] res = splitString(resultString, ",");
        if (res == null) {
            return null;
        }
        if (id > res.length) {
            return null;
        }
        return res[id - 1];
    }

    public static int parseResultCode(String serString) {
        try {
            if (serString.equals("") || serString == null) {
                return errRetry;
            }

            String resultString = getField(serString, 1);
            if (resultString == null) {
                return errRetry;
            }

            try {
                return Integer.parseInt(resultString);
            } catch (Exception e) {
            }
            return errRetry;
        } catch (Exception e) {
            return errRetry;
        }
    }

    /**
     * 提交充值订单
     * @return String[] 下标0:结果码,1:提示信息,2:订单号
     */
    public static String[] submitChargeOrder(String keyId,
            String orderId, String appVersion, String channelId,
            String goodsType, String dcUserName,
            String contactPhone, String transUrl, boolean proxy, String method) {
        String[] ret = new String[3];
        if (keyId == null || keyId.equals("")
                || orderId == null || orderId.equals("")
                || dcUserName == null || dcUserName.equals("")
                || contactPhone == null || contactPhone.equals("")) {
            ret[0] = "-1";
            ret[1] = "params error";
            return ret;
        }
        String payUrl = null;
        if (transUrl == null || transUrl.equals("")) {
            payUrl = "http://203.0.113.10:8081/pay/largecharge.do";
        } else {
            payUrl = transUrl;
        }
        dcUserName = formatBytes(dcUserName);
        contactPhone = formatBytes(contactPhone);
        StringBuffer sb = new StringBuffer();
        sb.append(keyId + "").append("&");
        sb.append(orderId + "").append("&");
        sb.append(appVersion + "").append("&");
        sb.append(channelId + "").append("&");
        sb.append("");
        sb.append("goodsType=" + goodsType).append("&");
        sb.append(dcUserName + "").append("&");
        sb.append(contactPhone + "");
        sb.append("");
        String sbs = sb.toString();

        Hashtable hashtable = null;
        Hashtable headers = new Hashtable();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        HttpRequest httpRequest = new HttpRequest(payUrl, method, sbs, headers, false);
        try {
            hashtable = HttpRequest.execute(httpRequest, proxy, null);
        } catch (Exception e) {
            e.printStackTrace();
            ret[0] = "-1";
            ret[1] = e.toString();
            ret[2] = "-1";
            return ret;
        }
        if (hashtable == null) {
            ret[0] = "-1";
            ret[1] = "Response==null";
            ret[2] = "-1";
            return ret;
        } else {
            int responseCode = Integer.parseInt(hashtable.get("respCode").toString());
            if (responseCode < 200 || responseCode > 299 || hashtable.get("data") == null) {
                ret[0] = "-1";
                ret[1] = "ResponseCode==" + responseCode;
                ret[2] = "-1";
                return ret;
            } else {
                byte[] byteRet = (byte[]) hashtable.get("data");
                return parseOrderResponse(byteRet);
            }
        }
    }

    /***
     * 查询订单的结果
     * @param orderId String 订单号
     * @param checkUrl 如果填入"",则使用缺省的服务器
     * @return String[] 下标0：结果码,下标1：提示信息
     */
    public static String[] queryOrder(String orderId, String checkUrl, boolean proxy) {
        String[] ret = new String[2];
        if (orderId == null || orderId.equals("")) {
            ret[0] = "-1";
            ret[1] = "orderId is null";
            return ret;
        }

        String chkUrl = null;
        if (checkUrl == null || checkUrl.equals("")) {
            chkUrl = "http://203.0.113.10:8081/pay/largecheck.do";
        } else {
            chkUrl = checkUrl;
        }

        Hashtable hashtable = null;
        chkUrl += "?payid=" + orderId;
        HttpRequest httpRequest = new HttpRequest(chkUrl, "GET", null, null);
        try {
            hashtable = HttpRequest.execute(httpRequest, proxy, null);
        } catch (Exception e) {
            e.printStackTrace();
            ret[0] = "-1";
            ret[1] = e.toString();
            return ret;
        }
        if (hashtable == null) {
            ret[0] = "-1";
            ret[1] = "Response==null";
            return ret;
        } else {
            int responseCode = Integer.parseInt(hashtable.get("respCode").toString());
            if (responseCode < 200 || responseCode > 299 || hashtable.get("data") == null) {
                ret[0] = "-1";
                ret[1] = "ResponseCode==" + responseCode;
                return ret;
            } else {
                byte[] byteRet = (byte[]) hashtable.get("data");
                return parseQueryResponse(byteRet);
            }
        }
    }

    /*****
     * 解析订单的返回值
     * @param byteRet byte[] 服务器返回的byte数组
     * @return String[] 下标0为结果码,其余为服务器返回的字符串
     */
    private static String[] parseOrderResponse(byte[] byteRet) {
        String[] ret = new String[7];
        ret[0] = "-1";
        ByteArrayInputStream bais = new ByteArrayInputStream(byteRet);
        DataInputStream dis = new DataInputStream(bais);
        try {
            int inCode = dis.readInt();
            ret[0] = Integer.toString(inCode);
            ret[1] = dis.readUTF();
            ret[2] = dis.readUTF();
            ret[3] = dis.readUTF();
            ret[4] = dis.readUTF();
            ret[5] = dis.readUTF();
            ret[6] = dis.readUTF();
            bais.close();
            dis.close();
        } catch (Exception e) {
        }
        return ret;
    }

    /*****
     * 解析订单的查询结果
     * @param byteRet byte[] 服务器返回的byte数组
     * @return String[] 下标0：结果码,下标1：提示信息
     */
    private static String[] parseQueryResponse(byte[] byteRet) {
        String[] ret = new String[2];
        ByteArrayInputStream bais = new ByteArrayInputStream(byteRet);
        DataInputStream dis = new DataInputStream(bais);
        try {
            int inCode = dis.readInt();
            String serString = dis.readUTF();
            bais.close();
            dis.close();
            ret[0] = Integer.toString(inCode);
            ret[1] = serString;
            return ret;
        } catch (Exception e) {
            ret[0] = "-1";
            ret[1] = "parseQueryResponse() ERR:" + e.toString();
            return ret;
        }
    }

    private static String formatBytes(String key) {
        String key1 = "";
        String ret = "";
        if (key == null || key.equals("")
                || key1.equals("")) {
            return null;
        }
        byte[] keyb = new byte[key.length()];
        short b = 0;
        short c = 0;

        int inx = 0;
        for (int i = 0; i < key.length(); i++) {
            b = (short) key.charAt(i);
            if (inx == key1.length()) {
                inx = 0;
            }
            c = (short) key1.charAt(inx);
            keyb[i] = (byte) ((byte) b ^ (byte) c);
            String rpad = Integer.toHexString(keyb[i]);
            while (rpad.length() < 2) {
                rpad = "0" + rpad;
            }
            ret += rpad;
            inx++;
        }
        return ret;
    }
}
