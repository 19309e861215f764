/*
 * Holds an error code fixed at construction, plus optional server, module, line and text details
 * filled in through setters.
 */
package com.sybenex.android.mop.cligate.packet;

/**
 * 에러 정보를 표현하는 값 객체
 */
public class CliGateError
{
    /**
     * Only the code is set by the constructor; server, module and line stay 0 and text stays null
     * until their setters run.
     */
    private int mCode;
    private int mServer;
    private int mModule;
    private int mLine;
    private String mText;

    public CliGateError(int code)
    {
        mCode = code;
    }

    public int getCode()
    {
        return mCode;
    }

    public int getServer()
    {
        return mServer;
    }

    public int getModule()
    {
        return mModule;
    }

    public int getLine()
    {
        return mLine;
    }

    public String getText()
    {
        return mText;
    }

    public void setServer(int server)
    {
        mServer = server;
    }

    public void setModule(int module)
    {
        mModule = module;
    }

    public void setLine(int line)
    {
        mLine = line;
    }

    public void setText(String text)
    {
        mText = text;
    }

    @Override
    public String toString()
    {
        // The text is labelled "ChannelError" and lists all five fields.
        return "ChannelError{" +
                "Code=" + mCode +
                ", Server=" + mServer +
                ", Module=" + mModule +
                ", Line=" + mLine +
                ", Text='" + mText + '\'' +
                '}';
    }
}
