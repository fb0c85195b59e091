package com.zenvatra.daycarechannelbase.service.mapping;

/**
 * Class for confirming message read request
 */
public class ConfirmMessageReadRequest
{
    //{"ids": [1, 2, 3]}
    public int ids[];
}
