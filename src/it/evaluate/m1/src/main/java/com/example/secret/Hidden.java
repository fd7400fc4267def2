package com.example.secret; public class Hidden {}
