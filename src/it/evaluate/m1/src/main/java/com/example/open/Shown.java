package com.example.open; public class Shown {}
